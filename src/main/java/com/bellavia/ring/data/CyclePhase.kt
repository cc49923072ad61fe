/*
 * Carries phase details for display, with the next period date already held as a String.
 */
package com.bellavia.ring.data

data class CyclePhase(
    val name: String,
    val day: Int,
    val totalDays: Int,
    val nextPeriodDays: Int,
    val nextPeriodDate: String
)
