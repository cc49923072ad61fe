package com.bellavia.ring.data

/**
 * isSevereAbnormal defaults to false; this class does not tie it to isAbnormal.
 */
data class ChangeAlertRow(
    val line: String,
    val isAbnormal: Boolean,
    val isSevereAbnormal: Boolean = false,
)
