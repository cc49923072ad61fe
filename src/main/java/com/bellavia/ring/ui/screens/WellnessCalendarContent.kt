/*
 * Draws the wellness check-in calendar card in four modes (week, day, month and year) and turns
 * taps into updates of shared Compose state. The class receives every piece of screen state as a
 * MutableState, so writes made here are seen by whoever owns those states, and it also receives
 * read-only inputs: today, the task list, the day data, the scope and the token. Content reads the
 * mode, cursor and loading states, builds the title and the navigation arrows, and then renders
 * one grid. Every cell asks resolveDoneIds for that date's done ids and computeDayCheckinVisuals
 * for its look. Taps are handed to the private top-level helpers, which write the states back and
 * reach the cache, fetch and day-detail functions.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: each private MutableState parameter is owned by the caller. Reading
 * one inside Content subscribes the composition to it, and writing one through a click handler
 * triggers recomposition wherever it is read.
 */
internal class WellnessCalendarContent(
    private val calendarModeState: androidx.compose.runtime.MutableState<WellnessCalendarMode>,
    val today: LocalDate,
    private val selectedCalDayState: androidx.compose.runtime.MutableState<Int?>,
    private val calYearState: androidx.compose.runtime.MutableState<Int>,
    private val calMonthState: androidx.compose.runtime.MutableState<Int>,
    private val weekStartState: androidx.compose.runtime.MutableState<LocalDate>,
    private val viewedMonthDataState: androidx.compose.runtime.MutableState<Map<Int, Set<String>>>,
    private val viewedDataYearState: androidx.compose.runtime.MutableState<Int>,
    private val viewedDataMonthState: androidx.compose.runtime.MutableState<Int>,
    val taskRef: List<WellnessTask>,
    val calendarDayData: Map<Int, Set<String>>,
    private val completedTaskIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    private val rangeDataState: androidx.compose.runtime.MutableState<Map<String, Set<String>>>,
    private val wellnessDataYearState: androidx.compose.runtime.MutableState<Int>,
    private val wellnessDataMonthState: androidx.compose.runtime.MutableState<Int>,
    private val wellnessMonthDataState: androidx.compose.runtime.MutableState<Map<Int, Set<String>>>,
    private val showCheckinDialogState: androidx.compose.runtime.MutableState<Boolean>,
    val scope: CoroutineScope,
    val token: String,
    private val calendarLoadingState: androidx.compose.runtime.MutableState<Boolean>,
)
{
// Declared as a ColumnScope extension, so it can only be called from inside a parent Column. It
// rebuilds the whole card on every change to the states it reads.
@Composable
fun ColumnScope.Content() {
    Column(modifier = Modifier.padding(16.dp)) {
        // ── 日历统计模式切换 ──
        val calendarMode by calendarModeState
        val selectedCalDay by selectedCalDayState
        var calYear by calYearState
        var calMonth by calMonthState
        var weekStart by weekStartState
        val completedTaskIds by completedTaskIdsState
        val rangeData by rangeDataState
        // Read here so that setting calendarLoadingState anywhere (for example by the fetch
        // launched on a year-card tap) recomposes this card and shows or hides the overlay.
        val calendarLoading by calendarLoadingState
        // Mode changes go through onCalendarModeChanged, which also clears the selected day and
        // may move weekStart. Writing calendarModeState directly here would skip those steps.
        CalendarModeSelector(
            currentMode = calendarMode,
            onModeChanged = { mode ->
                onCalendarModeChanged(today, calendarModeState, selectedCalDayState, calYearState, calMonthState, weekStartState, mode)
            },
        )

        Spacer(Modifier.height(12.dp))

        // 动态标题：周/月/年模式不同格式
        val weekEnd = weekStart.plusDays(6)
        // Week mode shows the year once when the week fits inside one year, and a full year on
        // both ends when it crosses a year boundary. Year mode shows only calYear, and day and
        // month mode show calYear plus calMonth.
        val calTitle = when (calendarMode) {
            WellnessCalendarMode.WEEK -> {
                val fmt = DateTimeFormatter.ofPattern("M月d日")
                // weekEnd is weekStart plus six days, so the seven-day span crosses a year
                // boundary only when weekStart falls in the last six days of December.
                if (weekStart.year == weekEnd.year) {
                    "${weekStart.year}年 ${weekStart.format(fmt)} - ${weekEnd.format(fmt)}"
                } else {
                    "${weekStart.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))} - ${weekEnd.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))}"
                }
            }
            WellnessCalendarMode.YEAR -> "${calYear}年"
            else -> "${calYear}年${calMonth}月"
        }
        // The column order of these labels must match startDow below. startDow maps ISO DayOfWeek
        // values (MONDAY = 1) to column 0, so the first label heads the Monday column.
        val dayOfWeekNames = listOf("一", "二", "三", "四", "五", "六", "日")

        // 顶部导航：周/月/年各不同
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The back arrow delegates to onPreviousPeriod. The forward arrow handles the mirror
            // cases inline, and the two must be kept in step when either one changes.
            Icon(
                imageVector = Icons.Filled.ChevronLeft,
                contentDescription = "上一段",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Only state holders are passed, not the delegated locals, because the
                        // helper reads and writes .value itself at click time.
                        onPreviousPeriod(calendarModeState, weekStartState, calYearState, calMonthState, viewedMonthDataState, viewedDataYearState, viewedDataMonthState)
                    },
                tint = tcmTextSecondary,
            )
            Text(
                calTitle,
                color = tcmTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = "下一段",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Reads calendarModeState.value when the click fires, not the calendarMode
                        // captured at composition, so the branch always follows the current mode.
                        when (calendarModeState.value) {
                            // In week mode only weekStart moves. calYear and calMonth are left as
                            // they are.
                            WellnessCalendarMode.WEEK -> { weekStart = weekStart.plusWeeks(1) }
                            WellnessCalendarMode.YEAR -> { calYear += 1 }
                            else -> {
                                // Month rollover: December steps to January of the next year. For
                                // example, (calYear, 12) becomes (calYear + 1, 1); otherwise the
                                // month goes up by one within the same year.
                                val (y, m) = if (calMonth == 12) calYear + 1 to 1 else calYear to calMonth + 1
                                calYear = y
                                calMonth = m
                                // Called with the newly computed y and m, the same values just
                                // written, so the viewed-month cache is keyed to the month now on
                                // screen.
                                applyViewedMonthCache(viewedMonthDataState, viewedDataYearState, viewedDataMonthState, y, m)
                            }
                        }
                    },
                tint = tcmTextSecondary,
            )
        }
        Spacer(Modifier.height(10.dp))

        // The outer Box lets the loading overlay further down use matchParentSize to cover exactly
        // the grid area, not the title row or the legend.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                when (calendarMode) {
                    // ══════════════════════════════════════════
                    // 周视图
                    // ══════════════════════════════════════════
                    WellnessCalendarMode.WEEK -> {
                        // 本周摘要
                        val weekDoneDays = (0..6).count { dow ->
                            val d = weekStart.plusDays(dow.toLong())
                            resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, d).isNotEmpty()
                        }
                        // weekDoneDays counts the seven dates from weekStart whose resolveDoneIds
                        // result is non-empty. Unlike the month and year counts, it does not skip
                        // dates after today.
                        Text(
                            "本周已打卡 $weekDoneDays / 7 天",
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = tcmPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // 周标题
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            dayOfWeekNames.forEach { w ->
                                Text(text = w, modifier = Modifier.weight(1f), color = tcmTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // 7 天格子
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            // dow runs from 0 to 6, and each cell's date is weekStart plus dow. A
                            // week can therefore span two months, which is why cells carry a full
                            // LocalDate and not a day number.
                            for (dow in 0..6) {
                                val cellDate = weekStart.plusDays(dow.toLong())
                                val isToday = cellDate == today
                                // resolveDoneIds receives all the data states plus the cell's date
                                // and decides by itself which source covers that date. This grid
                                // only checks the result and passes it on to
                                // computeDayCheckinVisuals.
                                val doneIds = resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, cellDate)
                                val vis = computeDayCheckinVisuals(doneIds, taskRef)
                                // The first matching flag wins: isCheckedIn, then allDone, then
                                // hasSome, and a transparent background otherwise. The day view
                                // uses the same order, with selection checked first.
                                val bgCol = when {
                                    vis.isCheckedIn -> Color(0x2800B894)
                                    vis.allDone -> Color(0x28D4A843)
                                    vis.hasSome -> Color(0x136B9E6B)
                                    else -> Color.Transparent
                                }
                                // A week cell tap goes through onWeekCellClick into openDayDetail
                                // together with the scope and token, unlike a day-view tap, which
                                // only selects the day and opens the dialog.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(0.85f)
                                        .padding(2.dp)
                                        .clickable { onWeekCellClick(cellDate, calYearState, calMonthState, selectedCalDayState, viewedMonthDataState, viewedDataYearState, viewedDataMonthState, scope, today, token, wellnessMonthDataState, wellnessDataYearState, wellnessDataMonthState, calendarLoadingState, showCheckinDialogState) },
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // isSelected is always false in week mode, because
                                    // selectedCalDay holds only a day-of-month number, which could
                                    // match two cells of a week that spans two months.
                                    WellnessDayCellContent(day = cellDate.dayOfMonth.toString(), visuals = vis, isToday = isToday, isSelected = false, showBackground = true, bgColor = bgCol, modifier = Modifier.fillMaxSize())
                                }
                            }
                        }
                    }

                    // ══════════════════════════════════════════
                    // 日视图（当月日历网格，点击日期打卡）
                    // ══════════════════════════════════════════
                    WellnessCalendarMode.DAY -> {
                        // 星期标题
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            dayOfWeekNames.forEach { w ->
                                Text(text = w, modifier = Modifier.weight(1f), color = tcmTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                            }
                        }
                        Spacer(Modifier.height(8.dp))

                        // The day grid is laid out from calYear and calMonth, not from weekStart,
                        // so it shows whichever month the arrows or a mode switch last set.
                        val daysInMonth = YearMonth.of(calYear, calMonth).lengthOfMonth()
                        val firstOfMonth = java.time.LocalDate.of(calYear, calMonth, 1)
                        // The offset of the 1st from column 0 (Monday) ranges from 0 to 6. For
                        // example, a month whose 1st is a Wednesday has an offset of 2.
                        val startDow = firstOfMonth.dayOfWeek.value - 1
                        // Ceiling division for the number of week rows. With an offset of 2 and 31
                        // days, (2 + 31 + 6) / 7 gives 5 rows. With an offset of 6 and 31 days, 43
                        // / 7 gives 6 rows.
                        val totalRows = (startDow + daysInMonth + 6) / 7

                        for (row in 0 until totalRows) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                                for (col in 0 until 7) {
                                    // Maps a grid slot to a day of the month. With an offset of 2,
                                    // row 0 col 0 gives -1 (a blank spacer) and row 0 col 2 gives
                                    // day 1. Values beyond daysInMonth in the last row are also
                                    // blank.
                                    val dayNum = row * 7 + col - startDow + 1
                                    if (dayNum in 1..daysInMonth) {
                                        val cellDate = java.time.LocalDate.of(calYear, calMonth, dayNum)
                                        val isToday = cellDate == today
                                        // Selection is compared by day number only. This is why
                                        // onCalendarModeChanged resets selectedCalDay, so that a
                                        // stale number does not highlight the same day in another
                                        // month.
                                        val isSelected = selectedCalDay == dayNum
                                        val doneIds = resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, cellDate)
                                        val dayVisuals = computeDayCheckinVisuals(doneIds, taskRef)
                                        val bgCol = when {
                                            isSelected -> tcmPrimary.copy(alpha = 0.15f)
                                            dayVisuals.isCheckedIn -> Color(0x2800B894)
                                            dayVisuals.allDone -> Color(0x28D4A843)
                                            dayVisuals.hasSome -> Color(0x136B9E6B)
                                            else -> Color.Transparent
                                        }
                                        // A tap here passes the already computed doneIds and
                                        // visuals to onDayCellClick, which only logs them, sets
                                        // the selected day and shows the check-in dialog. Nothing
                                        // is fetched.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .padding(2.dp)
                                                .clickable { onDayCellClick(cellDate, isToday, doneIds, dayVisuals, dayNum, selectedCalDayState, showCheckinDialogState) },
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            WellnessDayCellContent(day = dayNum.toString(), visuals = dayVisuals, isToday = isToday, isSelected = isSelected, showBackground = true, bgColor = bgCol, modifier = Modifier.fillMaxSize())
                                        }
                                    } else {
                                        // A weighted Spacer fills each blank slot, so real days
                                        // keep their column widths and stay aligned under the
                                        // weekday labels.
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }

                    // ══════════════════════════════════════════
                    // 月视图（月统计摘要 + 日历网格）
                    // ══════════════════════════════════════════
                    WellnessCalendarMode.MONTH -> {
                        val daysInMonth = YearMonth.of(calYear, calMonth).lengthOfMonth()
                        // Only dates up to today count. Future days in the viewed month are
                        // excluded, even if resolveDoneIds returns ids for them.
                        val doneDays = (1..daysInMonth).count { d ->
                            val dt = LocalDate.of(calYear, calMonth, d)
                            !dt.isAfter(today) && resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, dt).isNotEmpty()
                        }
                        val allDoneDays = (1..daysInMonth).count { d ->
                            val dt = LocalDate.of(calYear, calMonth, d)
                            // A day counts as fully done only when taskRef is non-empty and every
                            // task id is in that day's done set. An empty task list never yields a
                            // full day.
                            !dt.isAfter(today) && resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, dt).let { doneIds -> taskRef.isNotEmpty() && taskRef.all { t -> doneIds.contains(t.id) } }
                        }
                        // elapsedDays is the number of days in the viewed month up to today. It
                        // equals daysInMonth for past months and is 0 for future months.
                        val elapsedDays = (1..daysInMonth).count { d -> !LocalDate.of(calYear, calMonth, d).isAfter(today) }
                        // Integer percentage, truncated toward zero. For example, 2 done out of 3
                        // elapsed gives 66, and 7 out of 10 gives 70. A future month has 0 elapsed
                        // days and shows 0 instead of dividing by zero.
                        val rate = if (elapsedDays > 0) doneDays * 100 / elapsedDays else 0

                        // ── 月统计摘要 ──
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(tcmBackground, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$doneDays", color = tcmTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text("打卡天数", color = tcmTextSecondary, fontSize = 10.sp)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$allDoneDays", color = Color(0xFFD4A843), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text("全部完成", color = tcmTextSecondary, fontSize = 10.sp)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$rate%", color = tcmPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text("打卡率", color = tcmTextSecondary, fontSize = 10.sp)
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        // ── 星期标题 ──
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            dayOfWeekNames.forEach { w ->
                                Text(w, modifier = Modifier.weight(1f), color = tcmTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                            }
                        }
                        Spacer(Modifier.height(8.dp))

                        // ── 日历网格（与周/日视图一致的布局） ──
                        val firstOfMonth = LocalDate.of(calYear, calMonth, 1)
                        // Uses the same Monday-based offset and row formula as the day view, so
                        // that both grids lay out identically.
                        val startDow = firstOfMonth.dayOfWeek.value - 1
                        val totalRows = (startDow + daysInMonth + 6) / 7

                        for (row in 0 until totalRows) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                                for (col in 0 until 7) {
                                    val dayNum = row * 7 + col - startDow + 1
                                    if (dayNum in 1..daysInMonth) {
                                        val cellDate = LocalDate.of(calYear, calMonth, dayNum)
                                        val isToday = cellDate == today
                                        val doneIds = resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, cellDate)
                                        val vis = computeDayCheckinVisuals(doneIds, taskRef)
                                        // Month cells use one colour at varying alpha, from
                                        // strongest to weakest: allDone (0.35), isCheckedIn
                                        // (0.22), hasSome (0.12). Here allDone outranks
                                        // isCheckedIn, the reverse of the week and day views.
                                        val bgAlpha = when { vis.allDone -> 0.35f; vis.isCheckedIn -> 0.22f; vis.hasSome -> 0.12f; else -> 0f }
                                        // An alpha of 0 maps to Transparent, not to a fully
                                        // transparent copy of tcmPrimary. The legend swatches at
                                        // the bottom use the 0.35 and 0.12 alphas from this scale.
                                        val bgCol = if (bgAlpha > 0f) tcmPrimary.copy(alpha = bgAlpha) else Color.Transparent
                                        // Month cell taps behave the same as week cell taps apart
                                        // from the mode label sent to analytics. Both end in
                                        // openDayDetail with the cell's date.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .padding(2.dp)
                                                .clickable { onMonthCellClick(cellDate, calYearState, calMonthState, selectedCalDayState, viewedMonthDataState, viewedDataYearState, viewedDataMonthState, scope, today, token, wellnessMonthDataState, wellnessDataYearState, wellnessDataMonthState, calendarLoadingState, showCheckinDialogState) },
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            // showBackground is false here while the week and day
                                            // views pass true, so how bgCol is drawn depends on
                                            // how WellnessDayCellContent treats that flag.
                                            WellnessDayCellContent(day = dayNum.toString(), visuals = vis, isToday = isToday, isSelected = false, showBackground = false, bgColor = bgCol, modifier = Modifier.fillMaxSize())
                                        }
                                    } else {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }

                    // ══════════════════════════════════════════
                    // 年视图（12 个月概览）
                    // ══════════════════════════════════════════
                    WellnessCalendarMode.YEAR -> {
                        // The year total counts rangeData keys that parse as ISO dates in calYear
                        // and are not after today; keys that fail to parse are dropped by
                        // runCatching. One more day is added when calYear is today's year,
                        // completedTaskIds is non-empty and rangeData has no key for today's ISO
                        // string, so today counts once either way.
                        val yearDoneCount = rangeData.keys.count { dateStr ->
                            val d = runCatching { LocalDate.parse(dateStr) }.getOrNull()
                            d != null && d.year == calYear && !d.isAfter(today)
                        } + if (calYear == today.year && completedTaskIds.isNotEmpty() && rangeData[today.toString()] == null) 1 else 0

                        Text(
                            "${calYear}年累计打卡 $yearDoneCount 天",
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = tcmPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )

                        val monthNames = listOf("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月")
                        // Four rows of three month cards. month = rowStart * 3 + col + 1 covers 1
                        // to 12 in order; for example, row 2, col 1 is month 8.
                        for (rowStart in 0 until 4) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                for (col in 0 until 3) {
                                    val month = rowStart * 3 + col + 1
                                    // YearMonth.lengthOfMonth accounts for leap years, so February
                                    // gets 29 iterations in leap years.
                                    val daysInMonth = YearMonth.of(calYear, month).lengthOfMonth()
                                    val doneDays = (1..daysInMonth).count { d ->
                                        val dt = LocalDate.of(calYear, month, d)
                                        !dt.isAfter(today) && resolveDoneIds(today, calendarDayData, completedTaskIdsState, rangeDataState, viewedDataYearState, viewedDataMonthState, wellnessDataYearState, wellnessDataMonthState, wellnessMonthDataState, dt).isNotEmpty()
                                    }
                                    // As in the month view, only days up to today count, so a
                                    // future month has totalDays 0.
                                    val totalDays = (1..daysInMonth).count { d -> !LocalDate.of(calYear, month, d).isAfter(today) }
                                    val isCurrentMonth = calYear == today.year && month == today.monthValue
                                    // The fraction of elapsed days with any check-in. For example,
                                    // 25 of 31 gives about 0.81 and reaches the top tier. A month
                                    // with no elapsed days gets 0 and falls back to tcmBackground.
                                    val ratio = if (totalDays > 0) doneDays.toFloat() / totalDays else 0f
                                    // Tiers are checked from highest to lowest: at least 0.8, at
                                    // least 0.5, then anything above 0.
                                    val bgColor = when {
                                        ratio >= 0.8f -> Color(0x287B5EA7)
                                        ratio >= 0.5f -> Color(0x206B9E6B)
                                        ratio > 0f -> Color(0x15D4A843)
                                        else -> tcmBackground
                                    }
                                    // The current month also gets a tcmPrimary border, added
                                    // through then() only when calYear and month match today's.
                                    Card(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1.1f)
                                            .then(if (isCurrentMonth) Modifier.border(1.5.dp, tcmPrimary, RoundedCornerShape(10.dp)) else Modifier)
                                            .clickable {
                                                // Tapping a month card leaves year mode and opens
                                                // that month in month mode, keeping calYear.
                                                onYearMonthClick(month, calMonthState, calendarModeState, calYearState, viewedMonthDataState, viewedDataYearState, viewedDataMonthState, scope, today, token, wellnessMonthDataState, wellnessDataYearState, wellnessDataMonthState, calendarLoadingState)
                                            },
                                        shape = RoundedCornerShape(10.dp),
                                        colors = CardDefaults.cardColors(containerColor = bgColor),
                                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                    ) {
                                        CheckinSummaryContent(monthNames, month, doneDays, totalDays, ratio)
                                    }
                                }
                            }
                            // A spacer goes after the first three rows only, so the last row has
                            // no trailing gap.
                            if (rowStart < 3) Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
            // ── 周/月/年数据加载指示器 ──
            if (calendarLoading) {
                // Draws a translucent scrim over the grid while calendarLoading is true. Because
                // it is the later child of the Box, it is drawn on top of the grid.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(tcmCardBg.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(44.dp),
                        color = tcmPrimary,
                        strokeWidth = 3.5.dp,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // 图例
        when (calendarMode) {
            // Day and week views share CalendarLegendRow, because both colour cells with the same
            // flag order.
            WellnessCalendarMode.DAY, WellnessCalendarMode.WEEK ->
                CalendarLegendRow()
            // The month legend shows only the two ends of the alpha scale used by the month cells,
            // the strongest first.
            WellnessCalendarMode.MONTH ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("色深表示打卡完成度", color = tcmTextSecondary, fontSize = 10.sp)
                    Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(tcmPrimary.copy(alpha = 0.35f)))
                    Text("高", color = tcmTextSecondary, fontSize = 10.sp)
                    Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(tcmPrimary.copy(alpha = 0.12f)))
                    Text("低", color = tcmTextSecondary, fontSize = 10.sp)
                }
            else ->
                Text("点击月份查看该月详情", color = tcmTextSecondary, fontSize = 10.sp)
        }
    }
}
}

/**
 * Mode-switch handler. It logs the switch, sets the mode and clears the selection, and when
 * switching to week mode it also moves weekStart. date is the screen's today.
 */
private fun onCalendarModeChanged(date: LocalDate, calendarMode: MutableState<WellnessCalendarMode>, selectedCalDay: MutableState<Int?>, calYear: MutableState<Int>, calMonth: MutableState<Int>, weekStart: MutableState<LocalDate>, mode: WellnessCalendarMode) {
    // mode.label is sent as the analytics value, so renaming labels changes the tracked data.
    AnalyticsTracker.track("click", "Wellness", "切换日历统计", mapOf("mode" to mode.label))
    calendarMode.value = mode
    // Cleared on every mode change, because selectedCalDay is a bare day number that would
    // otherwise stay highlighted in whatever month is shown next.
    selectedCalDay.value = null
    // 切换到周模式时，确保 weekStart 在当前月范围内
    if (mode == WellnessCalendarMode.WEEK) {
        // When the calendar shows a month other than today's, the week is anchored on that month's
        // 1st; otherwise it is anchored on today. For example, viewing a past month in day mode
        // and switching to week mode shows the week containing that month's 1st.
        val todayInCal = if (calYear.value != date.year || calMonth.value != date.monthValue) {
            LocalDate.of(calYear.value, calMonth.value, 1)
        } else date
        // weekStart receives whatever weekStartMonday returns for the anchor date, and the week
        // grid adds 0 to 6 days to it.
        weekStart.value = weekStartMonday(todayInCal)
    }
}

/**
 * Back-arrow counterpart of the inline forward-arrow logic in Content. It writes the shared states
 * through .value.
 */
private fun onPreviousPeriod(
    calendarMode: MutableState<WellnessCalendarMode>, weekStart: MutableState<LocalDate>,
    calYear: MutableState<Int>, calMonth: MutableState<Int>,
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>, viewedDataMonth: MutableState<Int>,
) {
    // Reads the mode at call time. Week mode moves weekStart back seven days, year mode decrements
    // calYear, and day and month modes step back one month.
    when (calendarMode.value) {
        WellnessCalendarMode.WEEK -> weekStart.value = weekStart.value.minusWeeks(1)
        WellnessCalendarMode.YEAR -> calYear.value -= 1
        else -> {
            // January wraps to December of the previous year. For example, (calYear, 1) becomes
            // (calYear - 1, 12); any other month just decreases by one.
            val (y, m) = if (calMonth.value == 1) calYear.value - 1 to 12 else calYear.value to calMonth.value - 1
            calYear.value = y; calMonth.value = m
            // Called only for month-based modes, with the new year and month. Week and year steps
            // never touch the viewed-month cache.
            applyViewedMonthCache(viewedMonthData, viewedDataYear, viewedDataMonth, y, m)
        }
    }
}

/**
 * Day-view tap: it logs the tap with the cell's done count and flags, selects the tapped day by
 * its number and shows the check-in dialog. It starts no coroutine and loads no data.
 */
private fun onDayCellClick(
    date: LocalDate, isToday: Boolean, doneIds: Set<String>, visuals: DayCheckinVisuals,
    day: Int, selectedCalDay: MutableState<Int?>, showCheckinDialog: MutableState<Boolean>,
) {
    AnalyticsTracker.track("click", "Wellness", "日历日期", mapOf("date" to date.toString(), "mode" to "日", "isToday" to isToday, "doneCount" to doneIds.size, "allDone" to visuals.allDone, "isCheckedIn" to visuals.isCheckedIn))
    // The selection is set before the dialog flag, so whatever reads selectedCalDay when the
    // dialog opens sees the tapped day.
    selectedCalDay.value = day
    showCheckinDialog.value = true
}

/**
 * Week-view tap. It logs the tap with mode 周 and forwards every state, the scope, today (as date)
 * and the token to openDayDetail along with cellDate.
 */
private fun onWeekCellClick(
    cellDate: LocalDate, calYear: MutableState<Int>, calMonth: MutableState<Int>,
    selectedCalDay: MutableState<Int?>,
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>, viewedDataMonth: MutableState<Int>,
    scope: CoroutineScope, date: LocalDate, token: String,
    wellnessMonthData: MutableState<Map<Int, Set<String>>>,
    wellnessDataYear: MutableState<Int>, wellnessDataMonth: MutableState<Int>,
    calendarLoading: MutableState<Boolean>,
    showCheckinDialog: MutableState<Boolean>,
) {
    AnalyticsTracker.track("click", "Wellness", "日历日期", mapOf("date" to cellDate.toString(), "mode" to "周"))
    // Argument order follows openDayDetail's parameters, with cellDate last. The date argument
    // here is the screen's today, not the tapped date.
    openDayDetail(calYear, calMonth, selectedCalDay, viewedMonthData, viewedDataYear, viewedDataMonth, scope, date, token, wellnessMonthData, wellnessDataYear, wellnessDataMonth, calendarLoading, showCheckinDialog, cellDate)
}

/**
 * Identical to onWeekCellClick except for the analytics mode label 月, so changes to the day-detail
 * flow must be made in openDayDetail, not in either handler.
 */
private fun onMonthCellClick(
    cellDate: LocalDate, calYear: MutableState<Int>, calMonth: MutableState<Int>,
    selectedCalDay: MutableState<Int?>,
    viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>, viewedDataMonth: MutableState<Int>,
    scope: CoroutineScope, date: LocalDate, token: String,
    wellnessMonthData: MutableState<Map<Int, Set<String>>>,
    wellnessDataYear: MutableState<Int>, wellnessDataMonth: MutableState<Int>,
    calendarLoading: MutableState<Boolean>,
    showCheckinDialog: MutableState<Boolean>,
) {
    AnalyticsTracker.track("click", "Wellness", "日历日期", mapOf("date" to cellDate.toString(), "mode" to "月"))
    openDayDetail(calYear, calMonth, selectedCalDay, viewedMonthData, viewedDataYear, viewedDataMonth, scope, date, token, wellnessMonthData, wellnessDataYear, wellnessDataMonth, calendarLoading, showCheckinDialog, cellDate)
}

/**
 * Year-card tap. It switches to month mode for the tapped month of the current calYear, then
 * applies the viewed-month cache and requests that month's data.
 */
private fun onYearMonthClick(
    month: Int, calMonth: MutableState<Int>, calendarMode: MutableState<WellnessCalendarMode>,
    calYear: MutableState<Int>, viewedMonthData: MutableState<Map<Int, Set<String>>>,
    viewedDataYear: MutableState<Int>, viewedDataMonth: MutableState<Int>,
    scope: CoroutineScope, date: LocalDate, token: String,
    wellnessMonthData: MutableState<Map<Int, Set<String>>>,
    wellnessDataYear: MutableState<Int>, wellnessDataMonth: MutableState<Int>,
    calendarLoading: MutableState<Boolean>,
) {
    // calMonth is written before the calls below, which read calMonth.value and so receive the
    // tapped month.
    calMonth.value = month
    calendarMode.value = WellnessCalendarMode.MONTH
    // Nothing is logged to analytics here, unlike the other click handlers.
    applyViewedMonthCache(viewedMonthData, viewedDataYear, viewedDataMonth, calYear.value, calMonth.value)
    // The explicit year and month arguments repeat calYear.value and calMonth.value as they are at
    // call time, alongside the state holders themselves.
    fetchMonthData(scope, date, token, calYear, calMonth, viewedMonthData, viewedDataYear, viewedDataMonth, wellnessMonthData, wellnessDataYear, wellnessDataMonth, calendarLoading, calYear.value, calMonth.value)
}
