package com.bellavia.ring.data

/** 对方健康摘要（用于展示指标与证型画像） */
data class PeerHealthSummary(
    val userId: String,
    val maskedPhone: String,
    val nickname: String?,
    val metrics: List<PeerMetric>,
    val latestSyndrome: String,
    val latestDate: String,
    val weekSyndromes: List<String>   // 最近7天证型
)
