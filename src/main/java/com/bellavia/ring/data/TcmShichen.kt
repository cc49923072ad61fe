package com.bellavia.ring.data

/** 时辰 / Two-hour time slot mapped to a meridian and advice */
data class TcmShichen(
    val index: Int,
    val name: String,
    val meridian: String,
    val advice: String,
    /** 主文案 / Main display text */
    val mainText: String,
    /** 起始小时 / Start hour of the slot */
    val startHour: Int,
    /** 显示的时间范围 / Displayed time range */
    val timeRange: String
)
