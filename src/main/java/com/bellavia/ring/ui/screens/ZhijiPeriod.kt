/*
 * Each period pairs a display label with a lowercase apiKey string.
 */
package com.bellavia.ring.ui.screens

enum class ZhijiPeriod(val label: String, val apiKey: String) {
    DAY("日", "day"),
    WEEK("周", "week"),
    MONTH("月", "month"),
}
