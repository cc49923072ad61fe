/*
 * Edits a last-period date held in a shared MutableState through a year stepper covering the ten
 * years up to today, followed by month and day steppers with sliders placed side by side. Every
 * callback rewrites the whole date and clamps the day to the target month's length, so a day left
 * over from a longer month never lands past the month's end. The day control's upper bound is
 * recomputed on each recomposition from the current year and month.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.min

internal class LastPeriodPicker(
    private val today: LocalDate,
    private val lastPeriod: MutableState<LocalDate>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val year = lastPeriod.value.year
            val minYear = today.year - 10
            val maxYear = today.year
            // Changing the year keeps the day within the length of the new month
            YearStepperControl(year, minYear, maxYear, remember {
                { y: Int ->
                    val newMonthLength = YearMonth.of(y, lastPeriod.value.monthValue).lengthOfMonth()
                    lastPeriod.value = lastPeriod.value.withYear(y).withDayOfMonth(min(lastPeriod.value.dayOfMonth, newMonthLength))
                }
            })
            // Upper bound for the day control, read from the current year and month; for example,
            // February in a leap year gives 29.
            val lengthOfMonth = YearMonth.of(lastPeriod.value.year, lastPeriod.value.monthValue).lengthOfMonth()
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val monthValue = lastPeriod.value.monthValue
                StepperWithSliderControl(monthValue, "月", 1, 12, remember {
                    { m: Int ->
                        val newMonthLength = YearMonth.of(lastPeriod.value.year, m).lengthOfMonth()
                        // For example, 31 March changed to month 4 gives min(31, 30) = 30, so the
                        // stored date becomes 30 April.
                        lastPeriod.value = lastPeriod.value.withMonth(m).withDayOfMonth(min(lastPeriod.value.dayOfMonth, newMonthLength))
                    }
                }, Modifier.weight(1.0f))
                // Clamped again for display so the shown day never exceeds the bound computed
                // above.
                val dayOfMonth = min(lastPeriod.value.dayOfMonth, lengthOfMonth)
                // Re-created when the month length changes so the clamp uses the current bound
                StepperWithSliderControl(dayOfMonth, "日", 1, lengthOfMonth, remember(lengthOfMonth) {
                    { d: Int ->
                        lastPeriod.value = lastPeriod.value.withDayOfMonth(d.coerceIn(1, lengthOfMonth))
                    }
                }, Modifier.weight(1.0f))
            }
        }
    }
}
