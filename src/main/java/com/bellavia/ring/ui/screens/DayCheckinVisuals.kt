package com.bellavia.ring.ui.screens

/**
 * Bundles six boolean flags, and nothing here enforces a relation between them, such as allDone
 * implying the others.
 */
internal data class DayCheckinVisuals(
    val allDone: Boolean,
    val hasLight: Boolean,
    val hasDaily: Boolean,
    val hasDeep: Boolean,
    val hasSome: Boolean,
    val isCheckedIn: Boolean,
)
