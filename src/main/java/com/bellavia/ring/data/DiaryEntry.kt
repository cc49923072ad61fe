package com.bellavia.ring.data

/**
 * 日记条目
 */
data class DiaryEntry(
    val id: String,
    val date: String,
    val time: String,
    val title: String,
    val content: String,
    val mood: String,
    val moodEmoji: String,
    val tags: List<String>,
    val imageUrl: String? = null,
    val sleep: String? = null,
    val stress: StressLevel = StressLevel.MEDIUM,
    val recovery: String? = null,
    val isNight: Boolean = false,
)
