/*
 * Wraps the month calendar in a full-width, flat, rounded card for use as a lazy list item. The
 * class keeps the caller's MutableState holders for year, month, recorded dates, selected day,
 * active record date, editing and loading. It passes them by reference to CalendarCardContent, so
 * any reads or writes that content makes go to the same state objects the caller holds.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.MonthlyCalendarDay
import com.bellavia.ring.ui.theme.tcmCardBg

import java.time.LocalDate

/**
 * calDays and today are plain values fixed when the item is built, while every other argument is a
 * shared state holder that can change between recompositions.
 */
internal class CalendarCardItem(
    private val displayYearState: MutableState<Int>,
    private val displayMonthState: MutableState<Int>,
    private val calDays: List<MonthlyCalendarDay>,
    private val today: LocalDate,
    private val recordedDatesState: MutableState<Set<Int>>,
    private val selectedDayState: MutableState<MonthlyCalendarDay?>,
    private val activeRecordDateState: MutableState<LocalDate?>,
    private val isEditingRecordState: MutableState<Boolean>,
    private val cycleCalendarLoadingState: MutableState<Boolean>,
) {
    /**
     * Called as a composable inside a lazy list item; each call emits one card holding the
     * calendar content.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Horizontal 16 dp padding comes before the bottom-only 12 dp padding, which leaves a gap
        // below each card and none above it. Zero elevation keeps the card flat on tcmCardBg, and
        // the nine arguments are forwarded in constructor order.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = tcmCardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) { CalendarCardContent(displayYearState, displayMonthState, calDays, today, recordedDatesState, selectedDayState, activeRecordDateState, isEditingRecordState, cycleCalendarLoadingState) }
    }
}
