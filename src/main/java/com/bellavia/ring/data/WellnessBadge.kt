package com.bellavia.ring.data

/** 徽章 / Wellness Badge — 养生徽章 */
data class WellnessBadge(
    val id: String,
    val name: String,
    val type: String,
    val condition: String,
    val total: Int,
    val unlocked: Boolean = false,
    val progress: Int = 0
)
