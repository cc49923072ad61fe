/*
 * Draws one month of the cycle calendar as a Monday-first grid. It has arrows that move the month,
 * phase colouring per day, dots for recorded days and ovulation, and a dimming spinner while
 * loading. The year and month come from shared MutableState that the arrows rewrite; calDays and
 * recordedDatesState are read as describing that same month, keyed by day-of-month numbers.
 * Tapping a day selects it, and for days up to today it also sets activeRecordDateState and
 * isEditingRecordState for the caller.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.MonthlyCalendarDay
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate

// 经期月历：按阶段着色，已记录的日子带圆点；点击今天及以前的日子打开当日记录
@Composable
internal fun CalendarCardContent(
    displayYearState: MutableState<Int>,
    displayMonthState: MutableState<Int>,
    calDays: List<MonthlyCalendarDay>,
    today: LocalDate,
    recordedDatesState: MutableState<Set<Int>>,
    selectedDayState: MutableState<MonthlyCalendarDay?>,
    activeRecordDateState: MutableState<LocalDate?>,
    isEditingRecordState: MutableState<Boolean>,
    cycleCalendarLoadingState: MutableState<Boolean>,
) {
    // First day of the shown month; the header and every cell's LocalDate are built from it.
    val first = LocalDate.of(displayYearState.value, displayMonthState.value, 1)
    // Clearing the selection matters because selection is compared by day number only, so day 15
    // picked in one month would otherwise look selected in the next.
    fun showMonth(d: LocalDate) {
        displayYearState.value = d.year
        displayMonthState.value = d.monthValue
        selectedDayState.value = null
    }
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // minusMonths and plusMonths cross year boundaries, so going back from month 1 gives
            // month 12 of the previous year.
            IconButton(onClick = { showMonth(first.minusMonths(1)) }, content = CalendarScreenLambdas.previousMonthButtonContent)
            Text("${first.year}年${first.monthValue}月", color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = { showMonth(first.plusMonths(1)) }, content = CalendarScreenLambdas.nextMonthButtonContent)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, modifier = Modifier.weight(1f), color = tcmTextSecondary, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.fillMaxWidth()) {
            Column {
                // Offset of the first day from Monday: 0 for Monday through 6 for Sunday.
                val startDow = first.dayOfWeek.value - 1
                // The row count is the ceiling of (offset + days) / 7; a 31-day month starting on
                // Wednesday gives (2 + 31 + 6) / 7 = 5 rows.
                for (row in 0 until (startDow + calDays.size + 6) / 7) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        for (col in 0 until 7) {
                            // Cells before the first day give a negative index, and cells past the
                            // last day an index beyond the list; getOrNull returns null for both,
                            // and they become empty spacers.
                            val day = calDays.getOrNull(row * 7 + col - startDow)
                            if (day == null || row * 7 + col < startDow) {
                                Spacer(Modifier.weight(1f))
                            } else {
                            // day.date is a day-of-month number, so this builds the full LocalDate
                            // used for the comparison with today.
                            val date = first.withDayOfMonth(day.date)
                            val selected = selectedDayState.value?.date == day.date
                            // Phase colour fills the cell, today and the selected day get a 1dp
                            // primary border, and the content description reads the day number
                            // plus phase label.
                            Column(
                                modifier = Modifier.weight(1f).aspectRatio(1f).padding(2.dp)
                                    .background(day.phase?.let { Color(it.color) } ?: Color.Transparent, RoundedCornerShape(8.dp))
                                    .then(if (day.isToday || selected) Modifier.border(1.dp, tcmPrimary, RoundedCornerShape(8.dp)) else Modifier)
                                    .semantics { contentDescription = "${day.date}日 ${day.phase?.label ?: ""}" }
                                    .clickable {
                                        // Selection happens for every day, future ones included.
                                        selectedDayState.value = day
                                        // 未来的日子只能查看，不能记录
                                        if (!date.isAfter(today)) {
                                            // Today itself passes the check above, since isAfter
                                            // is false for equal dates.
                                            activeRecordDateState.value = date
                                            isEditingRecordState.value = true
                                        }
                                    },
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // Past days use the primary text colour and the rest the secondary
                                // one; today is bold.
                                Text(
                                    "${day.date}",
                                    color = if (day.isPast) tcmTextPrimary else tcmTextSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = if (day.isToday) FontWeight.Bold else FontWeight.Normal,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // recordedDatesState holds day numbers of the shown month, so
                                    // membership is checked by day.date.
                                    if (day.date in recordedDatesState.value) Box(Modifier.size(4.dp).background(tcmPrimary, CircleShape))
                                    if (day.isOvulation) Box(Modifier.size(4.dp).background(Color(0xFF4A8B6A), CircleShape))
                                }
                            }
                            }
                        }
                    }
                }
            }
            // The overlay matches the grid box only, so the month header and weekday row stay
            // undimmed.
            if (cycleCalendarLoadingState.value) {
                Box(modifier = Modifier.matchParentSize().background(tcmCardBg.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = tcmPrimary)
                }
            }
        }
    }
}
