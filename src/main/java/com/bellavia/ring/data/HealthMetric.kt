package com.bellavia.ring.data

/**
 * As a data class, equals and copy() cover all four fields, including colorValue.
 */
data class HealthMetric(
    val value: Float,
    val label: String,
    val trend: String,
    val colorValue: Long
)
