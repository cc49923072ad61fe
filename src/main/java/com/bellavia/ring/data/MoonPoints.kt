package com.bellavia.ring.data

/** 月 點 */
data class MoonPoints(
    val total: Int,
    val todayEarned: Int,
    val memberLevel: String,
)
