/*
 * Holds one request: an integer requestId plus patient identity, phone, free-text fields and a
 * creation time, all strings.
 */
package com.bellavia.ring.ui.screens

internal data class CorrectionRequest(
    val requestId: Int,
    val patientId: String,
    val patientName: String,
    val patientPhone: String,
    val tcmSummary: String,
    val notes: String,
    val createdAt: String,
    val currentMainIssues1: String,
    val currentMainIssues2: String,
    val currentConstitution: String,
)
