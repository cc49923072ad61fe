package com.bellavia.ring.ml

/**
 * 完整推理结果（各脏器评分及生命体征）
 */
data class OrganDiagnosisWithVitals(
    val organ: OrganScoreResult,
    val heartRate: Int = 0,
    val hrv: Int = 0,
    val stressIndex: Int = 0,
    val temperature: Int = 0
)
