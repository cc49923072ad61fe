package com.bellavia.ring.data

/**
 * 日记条目
 */
data class DiaryEntry(
    val id: String,
    val date: String,
    val timeTag: String,
    val title: String,
    val content: String,
    val mood: String,
    val emoji: String,
    val tags: List<String>,
    val imageUrl: String? = null,
    val sleepDuration: String? = null,
    val stressLevel: StressLevel = StressLevel.MEDIUM,
    val stressValue: String? = null,
    val isAiGenerated: Boolean = false,
)
