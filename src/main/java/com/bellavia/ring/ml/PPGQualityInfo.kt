/*
 * Holds the adjacent-sample maximum difference and the standard deviation describing one PPG
 * signal's quality.
 */
package com.bellavia.ring.ml

data class PPGQualityInfo(
    val maxDiff: Float,   // 相邻点最大差值
    val std: Float        // 信号标准差（幅度校验，完全平坦 ~0）
)
