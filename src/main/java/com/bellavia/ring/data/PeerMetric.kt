package com.bellavia.ring.data

/** 健康指标 */
data class PeerMetric(val label: String, val value: String, val unit: String, val changeUp: Boolean?)   // changeUp: null=无对比, true=升, false=降
