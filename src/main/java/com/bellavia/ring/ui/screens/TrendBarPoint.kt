/*
 * Pairs a label with a nullable float and an optional period label that defaults to null.
 */
package com.bellavia.ring.ui.screens

internal data class TrendBarPoint(
    val label: String,
    val value: Float?,
    val periodLabel: String? = null,
)
