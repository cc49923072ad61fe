package com.bellavia.ring.data

/**
 * As a data class, equals and copy() cover all four fields, including color.
 */
data class HealthMetric(
    val value: Float,
    val label: String,
    val trend: String,
    val color: Long
)
