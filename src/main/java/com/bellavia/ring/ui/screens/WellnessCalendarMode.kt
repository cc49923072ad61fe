package com.bellavia.ring.ui.screens

/**
 * label is a one-character text per mode.
 */
internal enum class WellnessCalendarMode(val label: String) {
    DAY("日"),
    WEEK("周"),
    MONTH("月"),
    YEAR("年"),
}
