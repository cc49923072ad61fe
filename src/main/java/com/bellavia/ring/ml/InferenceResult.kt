package com.bellavia.ring.ml

/**
 * 推理结果
 */
data class InferenceResult(
    val organScores: OrganScoreResult,
    val inferenceTimeMs: Long,
    val ppgQuality: PPGQualityInfo? = null
)
