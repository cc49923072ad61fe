package com.bellavia.ring.data

/**
 * 診者詳細報告
 */
data class PatientDetail(
    val summary: PatientSummary,
    val tcmPattern: String,
    val symptoms: List<String>,
    val alerts: List<String>,
    val checkinRecords: List<PatientRecord>,
    val consultationCount: Int,
    val aiAssessmentAuthorized: Boolean,
)
