package com.bellavia.ring.data

/** 节律图数据点 */
data class RhythmDataPoint(val name: String, val rhythm: Float, val baseline: Float)
