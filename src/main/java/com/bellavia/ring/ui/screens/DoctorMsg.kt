/*
 * Holds one message: an integer ID plus sender, content, messageType and creation time as strings.
 */
package com.bellavia.ring.ui.screens

internal data class DoctorMsg(
    val id: Int,
    val senderId: String,
    val content: String,
    val messageType: String,
    val createdAt: String,
)
