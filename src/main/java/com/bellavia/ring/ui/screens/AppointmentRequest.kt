package com.bellavia.ring.ui.screens

/**
 * File-private; date and time are kept as separate, unparsed strings.
 */
private data class AppointmentRequest(
    val id: Int,
    val userId: String,
    val userNickname: String,
    val appointmentDate: String,
    val appointmentTime: String
)
