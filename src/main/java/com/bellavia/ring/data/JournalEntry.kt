package com.bellavia.ring.data

/** 日记条目 */
data class JournalEntry(
    val id: String,
    val date: String,
    val moodEmoji: String,
    val text: String
)
