/*
 * A chat session with an id, title, timestamp and its list of messages.
 */
package com.bellavia.ring.data

data class ChatSession(
    val id: String,
    val title: String,
    val timestamp: Long,
    val messages: List<ChatMessage>,
)
