/*
 * One chat message, whose timestamp defaults to creation time in epoch milliseconds.
 */
package com.bellavia.ring.data

data class ChatMessage(
    val id: String,
    val role: MessageRole,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
)
