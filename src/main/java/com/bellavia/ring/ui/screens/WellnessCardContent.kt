/*
 * Adapts the wellness calendar card to a ColumnScope call site. Every argument is handed, in the
 * same order, to a new WellnessCalendarContent, whose Content() then draws the card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.WellnessTask
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// 养生日历卡片内容：参数顺序与 WellnessCardItem 的位置参数一致
@Composable
internal fun ColumnScope.WellnessCardContent(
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
    // The holder is built anew each time this body runs; all lasting state lives in the
    // MutableState arguments it receives. with makes Content resolve against it while the
    // ColumnScope receiver stays in scope. Adding a parameter means updating this signature, the
    // constructor and every positional caller together.
    with(
        WellnessCalendarContent(
            calendarModeState, today, selectedCalDayState, calYearState, calMonthState, weekStartState,
            viewedMonthDataState, viewedDataYearState, viewedDataMonthState, taskRef, calendarDayData,
            completedTaskIdsState, rangeDataState, wellnessDataYearState, wellnessDataMonthState,
            wellnessMonthDataState, showCheckinDialogState, scope, token, calendarLoadingState,
        )
    ) { Content() }
}
