package com.bellavia.ring.data

/**
 * 中医睡眠解读的响应。
 */
data class SleepSummaryResponse(
    val summaryLabel: String = "",
    val summaryDesc: String = "",
    val tcmExplain: String = "",
    val soothing: String = "",
    val bodyImpact: String = "",
    val coveredMeridians: List<String> = emptyList(),
    val todayAdvice: String = "",
    val todayRecTitle: String? = null,
    val todayRecText: String? = null,
    val coveredShichen: List<SleepShichenCoverage> = emptyList(),
)
