/*
 * Works out cycle phases and dates from a UserProfile's lastPeriodDate, cycleLength and
 * periodLength by stepping whole cycles forward from lastPeriodDate. getPhaseForDate maps a date's
 * 0-based offset within its cycle to a phase. getCurrentCycleInfo and getCalendarDays build on
 * that mapping, and the calendar lays the user's entered period, non-period and ovulation days
 * over the prediction. effectiveProfile returns a copied profile whose lastPeriodDate and
 * periodLength are corrected from those entries. Everything measured from the present uses
 * LocalDate.now() in the system default time zone.
 */
package com.bellavia.ring.data

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object CycleCalculator {
    /**
     * Finds the latest cycle boundary on or before date by repeatedly adding cycleLength to
     * lastPeriodDate; for example, lastPeriodDate Jan 1, cycle 28 and date Feb 5 give Jan 29. A
     * date before lastPeriodDate returns lastPeriodDate itself.
     */
    private fun periodStartBefore(date: LocalDate, profile: UserProfile): LocalDate {
        var start = profile.lastPeriodDate
        while (start.plusDays(profile.cycleLength.toLong()) <= date) start = start.plusDays(profile.cycleLength.toLong())
        return start
    }
    fun getPhaseForDate(date: LocalDate, profile: UserProfile): CyclePhaseType? {
        if (date.isBefore(profile.lastPeriodDate.minusDays(profile.cycleLength.toLong()))) return null
        val start = periodStartBefore(date, profile)
        // The offset is 0-based and is negative when date precedes lastPeriodDate, which yields
        // null below.
        val day = ChronoUnit.DAYS.between(start, date).toInt()
        val periodLength = profile.periodLength
        val cycleLength = profile.cycleLength
        // Ovulation is placed 14 days before the next period but kept after the period; for
        // example, cycle 28 and period 5 give 14, so days 0-4 are menstrual, 5-12 follicular, 13
        // and 15 ovulation, 14 predicted ovulation and 16-27 luteal.
        val predictedOvulation = (cycleLength - 14).coerceAtLeast(periodLength + 1)
        return when {
            day < 0 -> null
            day in 0 until periodLength -> CyclePhaseType.MENSTRUAL
            day in periodLength until (predictedOvulation - 1) -> CyclePhaseType.FOLLICULAR
            day == predictedOvulation - 1 || day == predictedOvulation + 1 -> CyclePhaseType.OVULATION
            day == predictedOvulation -> CyclePhaseType.PREDICTED_OVULATION
            day in (predictedOvulation + 2)..(cycleLength - 1) -> CyclePhaseType.LUTEAL
            day == cycleLength -> CyclePhaseType.LUTEAL
            else -> CyclePhaseType.LUTEAL
        }
    }
    fun nextPeriodStart(profile: UserProfile): LocalDate {
        var next = profile.lastPeriodDate
        val today = LocalDate.now()
        // This finds the first boundary strictly after today, so a period starting today yields
        // the following one.
        while (!next.isAfter(today)) next = next.plusDays(profile.cycleLength.toLong())
        return next
    }
    /**
     * This date can fall before today late in a cycle, so its days-until value in
     * getCurrentCycleInfo can be negative.
     */
    fun ovulationDate(profile: UserProfile): LocalDate = nextPeriodStart(profile).minusDays(14)
    fun getCurrentCycleInfo(profile: UserProfile): CycleInfo {
        // A null phase, meaning today is before lastPeriodDate, falls back to LUTEAL.
        val today = LocalDate.now(); val start = periodStartBefore(today, profile); val phase = getPhaseForDate(today, profile) ?: CyclePhaseType.LUTEAL
        val daysSinceStart = ChronoUnit.DAYS.between(start, today).toInt()
        val day = daysSinceStart + 1
        val predictedOvulation = (profile.cycleLength - 14).coerceAtLeast(profile.periodLength + 1)
        // Offset (from cycle start) at which the current phase begins
        val phaseStartOffset = when (phase) { CyclePhaseType.MENSTRUAL -> 0; CyclePhaseType.FOLLICULAR -> profile.periodLength; CyclePhaseType.OVULATION, CyclePhaseType.PREDICTED_OVULATION -> predictedOvulation - 1; CyclePhaseType.LUTEAL -> predictedOvulation + 2 }
        // For example, with cycle 28, period 5 and today at offset 20, luteal starts at 16, so
        // dayInPhase is 5. The floor of 1 covers a negative offset.
        val dayInPhase = (daysSinceStart - phaseStartOffset + 1).coerceAtLeast(1)
        val nextPeriod = nextPeriodStart(profile); val ovulation = ovulationDate(profile)
        return CycleInfo(phase, day, dayInPhase, nextPeriod, ChronoUnit.DAYS.between(today, nextPeriod).toInt(), ovulation, ChronoUnit.DAYS.between(today, ovulation).toInt())
    }
    fun getCalendarDays(
        year: Int,
        month: Int,
        profile: UserProfile,
        actualPeriodDays: Set<Int> = emptySet(),
        actualOvulationDay: Int? = null,
        explicitNonPeriodDays: Set<Int> = emptySet(),
    ): List<MonthlyCalendarDay> {
        val today = LocalDate.now()
        // YearMonth.of throws unless month is 1-12.
        val targetMonth = YearMonth.of(year, month)
        val currentMonth = YearMonth.from(today)
        // Cycle info (past/predicted phases) is only shown for months up to
        // the next month. Beyond that, only manual period edits are shown.
        val showCycleInfo = !targetMonth.isAfter(currentMonth.plusMonths(1))
        val length = targetMonth.lengthOfMonth()
        // There is only one ovulation marker: the entered day, otherwise the date predicted from
        // today, which marks a day only if it falls in this month.
        val ovulation = if (actualOvulationDay != null) {
            // This throws if actualOvulationDay is not a valid day of this month.
            LocalDate.of(year, month, actualOvulationDay)
        } else if (showCycleInfo) {
            ovulationDate(profile)
        } else {
            null
        }

        return (1..length).map { day ->
            val date = LocalDate.of(year, month, day)
            // Entered period days win, then explicit non-period days (the predicted phase, with
            // MENSTRUAL turned into FOLLICULAR), then the entered ovulation day and its two
            // neighbours, then the plain prediction.
            val phase = when {
                day in actualPeriodDays -> CyclePhaseType.MENSTRUAL
                day in explicitNonPeriodDays -> if (showCycleInfo) {
                    when (val predicted = getPhaseForDate(date, profile)) {
                        CyclePhaseType.MENSTRUAL -> CyclePhaseType.FOLLICULAR
                        else -> predicted
                    }
                } else {
                    null
                }
                actualOvulationDay != null && day == actualOvulationDay -> CyclePhaseType.PREDICTED_OVULATION
                actualOvulationDay != null && (day == actualOvulationDay - 1 || day == actualOvulationDay + 1) -> CyclePhaseType.OVULATION
                showCycleInfo -> getPhaseForDate(date, profile)
                else -> null
            }
            MonthlyCalendarDay(
                date = day,
                phase = phase,
                isPast = !date.isAfter(today),
                isOvulation = ovulation != null && date == ovulation,
                isToday = date == today,
            )
        }
    }

    fun effectiveProfile(
        year: Int,
        month: Int,
        profile: UserProfile,
        actualPeriodDays: Set<Int>,
        periodEndedDay: Int? = null,
    ): UserProfile {
        // An entered end day sets periodLength to the inclusive span from lastPeriodDate unless
        // the span exceeds periodLength by more than 2; with start Mar 3 and periodLength 5, an
        // end of Mar 8 gives 6 and an end of Mar 20 keeps 5. An end before lastPeriodDate falls
        // through to actualPeriodDays.
        if (periodEndedDay != null) {
            val endDate = LocalDate.of(year, month, periodEndedDay)
            if (!endDate.isBefore(profile.lastPeriodDate)) {
                val actualLen = ChronoUnit.DAYS.between(profile.lastPeriodDate, endDate).toInt() + 1
                val adjustedLen = if (actualLen <= profile.periodLength + 2) actualLen.coerceAtLeast(1) else profile.periodLength.coerceAtLeast(1)
                return profile.copy(periodLength = adjustedLen)
            }
        }
        if (actualPeriodDays.isEmpty()) return profile
        val sorted = actualPeriodDays.sorted()
        var recentStart = sorted.last()
        var recentEnd = sorted.last()
        // Walk backward: how long has the current, unbroken period lasted?
        for (i in sorted.indices.reversed()) {
            // For i > 0 this tests whether sorted[i] directly follows its predecessor; at i = 0
            // the difference is computed as 2, so the walk stops. {3,4,5,9} stops at once with
            // recentStart 9, while {3,4,5} reaches 3.
            if (sorted[i] - (if (i > 0) sorted[i - 1] else sorted[i] - 2) != 1) break
            recentStart = sorted[i - if (i > 0) 1 else 0]
        }
        // Walk forward: find the end of the contiguous block that begins at recentStart
        for (i in sorted.indexOf(recentStart) until sorted.size) {
            val next = i + 1
            // If the latest run is a single day, recentEnd stays at the latest day.
            if (next >= sorted.size || sorted[next] - sorted[i] != 1) break
            recentEnd = sorted[next]
        }
        val recentStartDate = LocalDate.of(year, month, recentStart)
        // The start only moves earlier, so a run later than lastPeriodDate leaves it unchanged.
        val adjustedLastPeriodDate = if (recentStartDate.isAfter(profile.lastPeriodDate)) profile.lastPeriodDate else recentStartDate
        val adjustedDays = ChronoUnit.DAYS.between(adjustedLastPeriodDate, LocalDate.of(year, month, recentEnd)).toInt() + 1
        // The length is clamped to 1..periodLength, so entries can shorten periodLength but never
        // lengthen it; with lastPeriodDate Mar 3, periodLength 5 and days {3,4,5}, the result is
        // 3.
        val adjustedPeriodLength = adjustedDays.coerceAtLeast(1).coerceAtMost(profile.periodLength).coerceAtLeast(1)
        return profile.copy(
            lastPeriodDate = adjustedLastPeriodDate,
            periodLength = adjustedPeriodLength
        )
    }
}

/**
 * The date is formatted without zero padding, for example March 8 as 3月8日, and toChineseDate puts
 * the year in front.
 */
fun LocalDate.toChineseMonthDay(): String = "${monthValue}月${dayOfMonth}日"
fun LocalDate.toChineseDate(): String = "${year}年${monthValue}月${dayOfMonth}日"
