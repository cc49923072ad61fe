package com.bellavia.ring.data

/**
 * 睡眠时段对应的十二时辰覆盖情况。
 */
data class SleepShichenCoverage(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val label: String = "",
    val meridian: String = "",
    val covered: Boolean = false,
    val overlapMin: Int = 0,
    val desc: String = "",
)
