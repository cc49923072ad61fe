/*
 * Bundles one metric cell's display data: icon with color, label, organ, value text, key,
 * reflection text, and optional metric and health evaluation.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.bellavia.ring.data.BodySummaryMetric
import com.bellavia.ring.data.MetricOverviewEval

/**
 * Only healthEval defaults to null; metric is nullable but must still be passed explicitly.
 */
data class MetricItem3Col(
    val icon: ImageVector,
    val iconColor: Color,
    val label: String,
    val organ: String,
    val value: String,
    val key: String,
    val metric: BodySummaryMetric?,
    val reflection: String,
    val healthEval: MetricOverviewEval? = null
)
