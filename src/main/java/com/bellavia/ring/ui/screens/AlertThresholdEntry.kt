/*
 * Holds a labelled threshold value and whether it is an upper bound.
 */
package com.bellavia.ring.ui.screens

private data class AlertThresholdEntry(
    val value: Float,
    val label: String,
    val isUpper: Boolean
)
