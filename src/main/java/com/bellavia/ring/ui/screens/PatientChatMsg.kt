/*
 * Immutable chat message record: id, sender, content, type and creation-time string.
 */
package com.bellavia.ring.ui.screens

internal data class PatientChatMsg(
    val id: Int,
    val senderId: String,
    val content: String,
    val messageType: String,
    val createdAt: String
)
