/*
 * Wraps the wellness calendar content in a full-width rounded card that serves as one lazy list
 * item. Every state holder, the task list, day data, scope and token go unchanged to
 * WellnessCardContent, so this function keeps no state and reads none of the values it passes on.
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

import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.tcmCardBg

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.WellnessCardItem(
    calendarModeState: MutableState<WellnessCalendarMode>,
    today: LocalDate,
    selectedCalDayState: MutableState<Int?>,
    calYearState: MutableState<Int>,
    calMonthState: MutableState<Int>,
    weekStartState: MutableState<LocalDate>,
    viewedMonthDataState: MutableState<Map<Int, Set<String>>>,
    viewedDataYearState: MutableState<Int>,
    viewedDataMonthState: MutableState<Int>,
    taskRef: List<WellnessTask>,
    calendarDayData: Map<Int, Set<String>>,
    completedTaskIdsState: MutableState<Set<String>>,
    rangeDataState: MutableState<Map<String, Set<String>>>,
    wellnessDataYearState: MutableState<Int>,
    wellnessDataMonthState: MutableState<Int>,
    wellnessMonthDataState: MutableState<Map<Int, Set<String>>>,
    showCheckinDialogState: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    calendarLoadingState: MutableState<Boolean>,
) {
    // The 16 dp horizontal padding insets the card from the screen edges and the 12 dp bottom
    // padding spaces it from the next item; zero elevation keeps it flat.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = tcmCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Arguments are positional, so their order must follow WellnessCardContent's parameters;
        // neighbours of the same type, such as calYearState and calMonthState, would still compile
        // if swapped. Passing MutableState holders lets the callee write back into the caller's
        // state.
        WellnessCardContent(
            calendarModeState,
            today,
            selectedCalDayState,
            calYearState,
            calMonthState,
            weekStartState,
            viewedMonthDataState,
            viewedDataYearState,
            viewedDataMonthState,
            taskRef,
            calendarDayData,
            completedTaskIdsState,
            rangeDataState,
            wellnessDataYearState,
            wellnessDataMonthState,
            wellnessMonthDataState,
            showCheckinDialogState,
            scope,
            token,
            calendarLoadingState
        )
    }
}
