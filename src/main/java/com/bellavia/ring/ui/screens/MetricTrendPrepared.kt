package com.bellavia.ring.ui.screens

/**
 * Each point pairs a Long with a Float.
 */
internal data class MetricTrendPrepared(
    val title: String,
    val unit: String,
    val points: List<Pair<Long, Float>>
)
