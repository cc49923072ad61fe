package com.bellavia.ring.data

/**
 * 診者詳細報告
 */
data class PatientDetail(
    val summary: PatientSummary,
    val tcmPattern: String,
    val patternSecondary: List<String>,
    val recentSymptoms: List<String>,
    val recentRecords: List<PatientRecord>,
    val consultationCount: Int,
    val ringConnected: Boolean,
)
