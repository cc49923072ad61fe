package com.bellavia.ring.data

/**
 * 经络选穴双选上下文
 * 同时持有穴位与刮痧两条独立路线。
 */
data class MeridianPick(
    val acupoints: List<AcupointItem>,
    val guasha: GuashaItem?
)
