/*
 * Holds one month-calendar cell: its date number, a nullable cycle phase, and display flags that
 * default to false.
 */
package com.bellavia.ring.data

data class MonthlyCalendarDay(
    val date: Int,
    val phase: CyclePhaseType?,
    val isPast: Boolean = false,
    val isOvulation: Boolean = false,
    val isToday: Boolean = false,
    val isSelected: Boolean = false
)
