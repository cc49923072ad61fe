package com.bellavia.ring.data

/** 异常评估结果 */
data class MetricOverviewEval(
    val isAbnormal: Boolean,
    val statusLabel: String
)
