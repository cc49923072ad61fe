package com.bellavia.ring.data

/**
 * 診者列表概覽
 */
data class PatientSummary(
    val id: String,
    val name: String,
    val age: Int,
    val constitution: String,
    val cyclePhase: String,
    val cycleDayLabel: String,
    val lastCheckIn: String,
    val sleep: String,
    val hrv: String,
    val temperature: String,
    val hasAlert: Boolean = false,
    val alertText: String = "",
)
