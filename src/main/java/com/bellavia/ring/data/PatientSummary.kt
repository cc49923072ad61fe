package com.bellavia.ring.data

/**
 * 診者列表概覽
 */
data class PatientSummary(
    val id: String,
    val name: String,
    val age: Int,
    val constitutionType: String,
    val cyclePhase: String,
    val cycleDayLabel: String,
    val lastCheckin: String,
    val sleepDuration: String,
    val hrv: String,
    val bodyTemp: String,
    val isAlert: Boolean = false,
    val alertMessage: String = "",
)
