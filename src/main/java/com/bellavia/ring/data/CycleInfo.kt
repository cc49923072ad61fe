/*
 * Holds a computed snapshot of the cycle: current phase, day counts, and upcoming period and
 * ovulation dates.
 */
package com.bellavia.ring.data

import java.time.LocalDate

data class CycleInfo(
    val phase: CyclePhaseType,
    val cycleDay: Int,
    val phaseDay: Int,
    val nextPeriodDate: LocalDate,
    val daysUntilNextPeriod: Int,
    val ovulationDate: LocalDate,
    val daysUntilOvulation: Int
)
