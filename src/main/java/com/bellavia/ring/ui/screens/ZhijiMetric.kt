/*
 * Holds a metric's label, value, unit, change text, nullable changeUp flag, sparkline points,
 * Compose color and icon.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color

data class ZhijiMetric(
    val label: String,
    val value: String,
    val unit: String,
    val changeText: String,
    val changeUp: Boolean?,
    val points: List<Float>,      // sparkline data points
    val color: Color,
    val icon: String,
)
