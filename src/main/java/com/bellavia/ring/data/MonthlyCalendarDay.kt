package com.bellavia.ring.data

/**
 * A null phase means no cycle phase; all flags default to false.
 */
data class MonthlyCalendarDay(
    val date: Int,
    val phase: CyclePhaseType?,
    val hasRecord: Boolean = false,
    val isFocus: Boolean = false,
    val isToday: Boolean = false,
    val isSelected: Boolean = false,
    val isPast: Boolean = false,
    val isOvulation: Boolean = false
)
