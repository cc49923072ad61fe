package com.bellavia.ring.ui.screens

/**
 * Visible only inside this file; each point pairs a Long with a Float.
 */
private data class MetricTrendPrepared(
    val title: String,
    val unit: String,
    val points: List<Pair<Long, Float>>
)
