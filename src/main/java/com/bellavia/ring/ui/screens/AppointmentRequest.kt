/*
 * Groups an appointment id, a user's id and nickname, and date and time strings.
 */
package com.bellavia.ring.ui.screens

data class AppointmentRequest(
    val appointmentId: Int,
    val userId: String,
    val userNickname: String,
    val appointmentDate: String,
    val appointmentTime: String
)
