package com.bellavia.ring.data

/** 提醒 / Wellness reminder */
data class WellnessReminder(
    val type: String,
    val content: String
)
