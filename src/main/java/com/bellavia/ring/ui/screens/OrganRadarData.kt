/*
 * Carries one organ's radar entry: current and previous scores, optional label-based scores, a
 * diagnosis and syndrome details, with displayScore choosing which current score to plot.
 */
package com.bellavia.ring.ui.screens

data class OrganRadarData(
    val name: String,
    val shortStatus: String,
    val primarySyndrome: String? = null,
    val score: Float?,
    val prevScore: Float?,
    val diagnosis: String,
    val labelScore: Float? = null,
    val prevLabelScore: Float? = null,
    val syndromeAppearanceCount: Int = 0,
    val syndromes: List<String> = emptyList(),
) {
    /** 优先返回 labelScore，为空时回退到 score */
    fun displayScore(): Float? = labelScore ?: score
}
