/*
 * Builds the wellness tasks page. State is seeded from AppState so the last known values show at
 * once, then one LaunchedEffect restores and syncs data. A LazyColumn shows points, the level
 * header, one card per syndrome task and the calendar card, and a check-in dialog for the selected
 * day opens over the list.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AppState
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate

// 养生页：今日微习惯任务、月华值与打卡日历
@Composable
internal fun WellnessTasksPage(token: String?) {
    // today is fixed for this composition's life and does not advance past midnight.
    val today = remember { LocalDate.now() }
    val scope = rememberCoroutineScope()
    val moonPoints = remember { mutableStateOf(AppState.moonPoints) }
    val streakDays = remember { mutableStateOf(0) }
    // AppState's ids are reused only when stamped with today's date, so a set left from an earlier
    // day starts empty.
    val completedTaskIds = remember {
        mutableStateOf(if (AppState.wellnessCompletedForDate == today.toString()) AppState.wellnessCompletedTaskIds else emptySet())
    }
    var activeSyndrome by remember { mutableStateOf(AppState.resolveWellnessActiveSyndrome()) }
    // Tasks from AppState are shown only when a syndrome is resolved.
    val syndromeTasks = remember { mutableStateOf(if (activeSyndrome != null) AppState.wellnessSyndromeTasks else emptyList()) }

    val calendarMode = remember { mutableStateOf(WellnessCalendarMode.MONTH) }
    val selectedCalDay = remember { mutableStateOf<Int?>(null) }
    val calYear = remember { mutableStateOf(today.year) }
    val calMonth = remember { mutableStateOf(today.monthValue) }
    val weekStart = remember { mutableStateOf(weekStartMonday(today)) }
    val viewedMonthData = remember { mutableStateOf<Map<Int, Set<String>>>(emptyMap()) }
    // Year and month 0 match no real date, so resolveDoneIds skips the viewed map until
    // applyViewedMonthCache sets it.
    val viewedDataYear = remember { mutableStateOf(0) }
    val viewedDataMonth = remember { mutableStateOf(0) }
    val wellnessMonthData = remember { mutableStateOf(AppState.wellnessMonthData) }
    val wellnessDataYear = remember { mutableStateOf(AppState.wellnessDataYear) }
    val wellnessDataMonth = remember { mutableStateOf(AppState.wellnessDataMonth) }
    val prevMonthData = remember { mutableStateOf(AppState.wellnessPrevMonthData) }
    val rangeData = remember { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    val showCheckinDialog = remember { mutableStateOf(false) }
    val calendarLoading = remember { mutableStateOf(false) }

    // Reruns whenever token changes, with the steps suspending in turn. The cached month comes
    // first so the calendar fills at once, the syndrome is re-resolved after restoreWellnessTcm,
    // and both sync calls run even without a token.
    LaunchedEffect(token) {
        applyViewedMonthCache(viewedMonthData, viewedDataYear, viewedDataMonth, calYear.value, calMonth.value)
        restoreWellnessTcm(token)
        activeSyndrome = AppState.resolveWellnessActiveSyndrome()
        syncTodayCompletions(today, token, completedTaskIds)
        syncWellnessDashboard(token, today, moonPoints, streakDays, completedTaskIds)
        // Everything after this point needs a token.
        if (token.isNullOrBlank()) return@LaunchedEffect
        activeSyndrome?.let { syndromeTasks.value = loadSyndromeTasks(token, it) }
        fetchCurrentMonthData(scope, today, token, calYear, calMonth, viewedMonthData, viewedDataYear, viewedDataMonth, wellnessMonthData, wellnessDataYear, wellnessDataMonth, calendarLoading)
        loadPreviousMonthData(today, token, prevMonthData)
        // Loads check-ins from the first day of this year to today, for dates outside the month
        // maps; runCatching drops a failure and keeps the previous rangeData.
        runCatching { loadRangeCompletions(token, today.withDayOfYear(1), today) }.getOrNull()?.let { rangeData.value = it }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("🌙 月华值 ${moonPoints.value}", color = tcmPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("连续打卡 ${streakDays.value} 天", color = tcmTextSecondary, fontSize = 13.sp)
            }
        }
        item {
            // daily_checkin is excluded so the level count covers real tasks only.
            WellnessLevelHeader(completedTaskIds.value.count { it != "daily_checkin" }, activeSyndrome, syndromeTasks, completedTaskIds)
        }
        // Keyed by task id so each card keeps its own composition state when the list changes.
        items(syndromeTasks.value, key = { it.id }) { task ->
            WellnessTaskCard(task, completedTaskIds, token, today, scope, moonPoints)
        }
        item {
            // A missing token is passed as an empty string; fetchMonthData returns at once for a
            // blank token, so no month request goes out.
            WellnessCardItem(
                calendarMode, today, selectedCalDay, calYear, calMonth, weekStart, viewedMonthData, viewedDataYear, viewedDataMonth,
                syndromeTasks.value, viewedMonthData.value, completedTaskIds, rangeData, wellnessDataYear, wellnessDataMonth,
                wellnessMonthData, showCheckinDialog, scope, token ?: "", calendarLoading,
            )
        }
    }

    val day = selectedCalDay.value
    // The date comes from calYear/calMonth plus the selected day, which openDayDetail sets in that
    // order. Closing only hides the dialog and keeps the selected day.
    if (showCheckinDialog.value && day != null) {
        val date = LocalDate.of(calYear.value, calMonth.value, day)
        CheckinDayDialog(
            date,
            resolveDoneIds(today, viewedMonthData.value, completedTaskIds, rangeData, viewedDataYear, viewedDataMonth, wellnessDataYear, wellnessDataMonth, wellnessMonthData, date),
            syndromeTasks.value,
        ) { showCheckinDialog.value = false }
    }
}
