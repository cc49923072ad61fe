package com.bellavia.ring.data

/**
 * 经络选穴的精简快照，只保留已选穴位名 + 刮痧线路名。
 */
data class MeridianPickSnapshot(
    val acupointNames: List<String> = emptyList(),
    val guashaRouteName: String? = null
)
