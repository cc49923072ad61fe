/*
 * Holds three counts, current and previous totals, a top-three list of triples and motivation
 * text.
 */
package com.bellavia.ring.ui.screens

data class WellnessReviewData(
    val lightCount: Int,
    val dailyCount: Int,
    val deepCount: Int,
    val total: Int,
    val prevTotal: Int,
    val top3: List<Triple<String, String, Int>>,
    val motivation: String
)
