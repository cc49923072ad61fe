/*
 * Keeps the wellness calendar's month maps (day of month to completed task ids) in step with the
 * cache and the server. applyViewedMonthCache shows a month from cache at once. fetchMonthData
 * then refreshes the cache and pushes the result to the current-month state, to AppState and, if
 * that month is still shown, to the viewed month. resolveDoneIds chooses which of these sources
 * answers for one date.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.network.BackendApiClient
import com.google.gson.Gson
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 养生日历：月度打卡数据的缓存、拉取与按日取值

internal fun weekStartMonday(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * Counts running fetchMonthData requests across every caller, so the shared loading flag clears
 * only when the last one ends. Two overlapping fetches take it to 2; the first finish leaves 1
 * with loading still true, and the second reaches 0.
 */
private val calendarFetchesInFlight = AtomicInteger(0)

/** 切换到 year/month 时先用本地缓存的月度数据填充 */
internal fun applyViewedMonthCache(
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>,
    viewedDataMonth: MutableState<Int>,
    year: Int,
    month: Int,
) {
    // Cached data shows before any fetch; the recorded year and month tell lookups which month the
    // map is for.
    viewedMonthData.value = ZhijiDataEngine.parseWellnessMonthCache(year, month)
    viewedDataYear.value = year
    viewedDataMonth.value = month
}

/** 拉取 targetYear/targetMonth 的打卡数据：写入缓存，更新本月或正在查看的月份 */
internal fun fetchMonthData(
    scope: CoroutineScope,
    today: LocalDate,
    token: String?,
    calendarYear: MutableState<Int>,
    calendarMonth: MutableState<Int>,
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedMonthDataYear: MutableState<Int>,
    viewedMonthDataMonth: MutableState<Int>,
    currentMonthData: MutableState<Map<Int, Set<String>>>,
    currentMonthDataYear: MutableState<Int>,
    currentMonthDataMonth: MutableState<Int>,
    calendarLoading: MutableState<Boolean>,
    targetYear: Int,
    targetMonth: Int,
) {
    // Without a token nothing is launched and calendarLoading is not touched.
    if (token.isNullOrBlank()) return
    scope.launch {
        calendarFetchesInFlight.incrementAndGet()
        calendarLoading.value = true
        try {
            val ym = YearMonth.of(targetYear, targetMonth)
            val resp = BackendApiClient.get(
                "/api/wellness/tasks",
                mapOf("startDate" to ym.atDay(1).toString(), "endDate" to ym.atEndOfMonth().toString()),
                token
            )
            if (resp.isSuccess() && resp.data != null) {
                // The month is cached first, then read back through the same parse call
                // applyViewedMonthCache uses, so fetched and cached months share one shape.
                LocalCache.put(ZhijiDataEngine.wellnessMonthCacheKey(targetYear, targetMonth), JSONObject(Gson().toJson(resp.data)).toString())
                val map = ZhijiDataEngine.parseWellnessMonthCache(targetYear, targetMonth)
                // This is compared with the passed-in today, not the calendar position, so it
                // updates even while another month is viewed.
                if (targetYear == today.year && targetMonth == today.monthValue) {
                    currentMonthData.value = map
                    currentMonthDataYear.value = targetYear
                    currentMonthDataMonth.value = targetMonth
                    AppState.wellnessMonthData = map
                    AppState.wellnessDataYear = targetYear
                    AppState.wellnessDataMonth = targetMonth
                }
                // 仅当日历仍停在该月时更新查看数据
                if (calendarYear.value == targetYear && calendarMonth.value == targetMonth) {
                    viewedMonthData.value = map
                    viewedMonthDataYear.value = targetYear
                    viewedMonthDataMonth.value = targetMonth
                }
            }
        } catch (_: Exception) {
        } finally {
            // This runs in finally, so failed or thrown requests still release their count.
            if (calendarFetchesInFlight.decrementAndGet() == 0) calendarLoading.value = false
        }
    }
}

/** 周/月视图点击日期：定位到该日所在月份并打开当日打卡详情 */
internal fun openDayDetail(
    calYear: MutableState<Int>,
    calMonth: MutableState<Int>,
    selectedCalDay: MutableState<Int?>,
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>,
    viewedDataMonth: MutableState<Int>,
    scope: CoroutineScope,
    today: LocalDate,
    token: String,
    wellnessMonthData: MutableState<Map<Int, Set<String>>>,
    wellnessDataYear: MutableState<Int>,
    wellnessDataMonth: MutableState<Int>,
    calendarLoading: MutableState<Boolean>,
    showCheckinDialog: MutableState<Boolean>,
    cellDate: LocalDate,
) {
    // The calendar moves first for two reasons. fetchMonthData checks calYear/calMonth on
    // completion before replacing viewed data, and the dialog builds its date from calYear,
    // calMonth and the selected day. Tapping a previous-month day in week view therefore switches
    // the month, shows its cache and starts a fetch.
    if (calYear.value != cellDate.year || calMonth.value != cellDate.monthValue) {
        calYear.value = cellDate.year
        calMonth.value = cellDate.monthValue
        applyViewedMonthCache(viewedMonthData, viewedDataYear, viewedDataMonth, cellDate.year, cellDate.monthValue)
        fetchMonthData(scope, today, token, calYear, calMonth, viewedMonthData, viewedDataYear, viewedDataMonth, wellnessMonthData, wellnessDataYear, wellnessDataMonth, calendarLoading, cellDate.year, cellDate.monthValue)
    }
    selectedCalDay.value = cellDate.dayOfMonth
    showCheckinDialog.value = true
}

/** 某日已完成的任务 id：今日取内存，其次区间数据、本月数据、正在查看的月份 */
internal fun resolveDoneIds(
    today: LocalDate,
    calendarDayData: Map<Int, Set<String>>,
    completedTaskIds: MutableState<Set<String>>,
    rangeData: MutableState<Map<String, Set<String>>>,
    viewedDataYear: MutableState<Int>,
    viewedDataMonth: MutableState<Int>,
    wellnessDataYear: MutableState<Int>,
    wellnessDataMonth: MutableState<Int>,
    wellnessMonthData: MutableState<Map<Int, Set<String>>>,
    date: LocalDate,
): Set<String> {
    // Sources are tried in this order: today's in-memory set, an empty set for future days, the
    // current-month map, the viewed-month map, then the range map keyed by ISO date. A month map
    // that lacks the day falls through rather than returning empty.
    if (date == today) return completedTaskIds.value
    if (date.isAfter(today)) return emptySet()
    if (date.year == wellnessDataYear.value && date.monthValue == wellnessDataMonth.value) {
        wellnessMonthData.value[date.dayOfMonth]?.let { return it }
    }
    if (date.year == viewedDataYear.value && date.monthValue == viewedDataMonth.value) {
        calendarDayData[date.dayOfMonth]?.let { return it }
    }
    return rangeData.value[date.toString()].orEmpty()
}

/**
 * allDone needs a non-empty task list, and tags match by substring. daily_checkin counts only for
 * isCheckedIn, so doneIds {daily_checkin} gives isCheckedIn true and hasSome false.
 */
internal fun computeDayCheckinVisuals(doneIds: Set<String>, taskRef: List<WellnessTask>): DayCheckinVisuals {
    val doneTags = taskRef.filter { it.id in doneIds }.map { it.tag }
    return DayCheckinVisuals(
        allDone = taskRef.isNotEmpty() && taskRef.all { it.id in doneIds },
        hasLight = doneTags.any { it.contains("轻养") },
        hasDaily = doneTags.any { it.contains("日养") },
        hasDeep = doneTags.any { it.contains("深养") },
        hasSome = doneIds.any { it != "daily_checkin" },
        isCheckedIn = "daily_checkin" in doneIds,
    )
}
