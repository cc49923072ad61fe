package com.bellavia.ring.data

/**
 * Equality compares all four fields, so two points on one day can differ.
 */
data class MoodDataPoint(val day: Int, val mood: Float, val sleep: Float, val phase: String)
