package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.aggregateSleepNightFromRows
import com.bellavia.ring.data.local.formatSleepDurationMs
import com.bellavia.ring.data.local.mainNightAnchorMsForDate
import com.bellavia.ring.data.local.mainNightBroadWindowMs
import com.bellavia.ring.data.local.mainNightSleepBoundsFromRows
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object ZhijiDataEngine {

    private fun computeSpO2Metric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        val values = historical
            .filter { it.timestamp in days.first until days.second }
            .mapNotNull { it.bloodOxygen?.toFloat() }
            .filter { it in 85f..100f }
        val avg = avg(values)
        val prev = prevPeriodDays(period)
        val prevValues = historical
            .filter { it.timestamp in prev.first until prev.second }
            .mapNotNull { it.bloodOxygen?.toFloat() }
            .filter { it in 85f..100f }
        val prevAvg = avg(prevValues)
        val value = if (avg > 0f) avg.toInt().toString() else "--"
        val (delta, up) = if (avg > 0f && prevAvg > 0f) {
            // The difference is truncated toward zero. For example, 97.8 against 96.9 gives +0,
            // and up is true.
            val d = (avg - prevAvg).toInt()
            val s = if (d >= 0) "+$d" else "$d"
            s to (d >= 0)
        } else "" to null
        val points = sparklinePoints(period, days, historical) { it.bloodOxygen?.toFloat() }
        return ZhijiMetric(
            "血氧", value, "%", delta, up, points, Color(0xFF6BAED6), "blood"
        )
    }

    /** 单日主要睡眠实际睡眠时长，使用广义主夜窗口锚点 */
    private fun mainNightSleepMsForDate(date: LocalDate, historical: List<DailyHealthDataEntity>, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val anchor = mainNightAnchorMsForDate(date, zone)
        val (broadStart, broadEnd) = mainNightBroadWindowMs(anchor)
        val nightRows = historical.filter { it.timestamp in broadStart..broadEnd }
        val (sessionStart, sessionEnd) = mainNightSleepBoundsFromRows(nightRows, anchor) ?: return null
        // A night with zero actual sleep counts as no data.
        val night = aggregateSleepNightFromRows(nightRows, sessionStart, sessionEnd)?.takeIf { it.actualSleepMs > 0L } ?: return null
        return night.actualSleepMs
    }

    /** 周期的日期范围（相对于 today） */
    private fun periodDateRange(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        return when (period) {
            ZhijiPeriod.DAY -> today to today
            ZhijiPeriod.WEEK -> {
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                monday to monday.plusDays(6)
            }
            ZhijiPeriod.MONTH -> {
                val start = today.withDayOfMonth(1)
                // If today is a day in a 29-day February, the range runs from the 1st to the 1st
                // plus 28 days, which is the 29th.
                start to start.plusDays(today.lengthOfMonth() - 1L)
            }
        }
    }

    /** 上一周期的日期范围 */
    private fun prevPeriodDateRange(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        return when (period) {
            ZhijiPeriod.DAY -> today.minusDays(1) to today.minusDays(1)
            ZhijiPeriod.WEEK -> {
                val thisMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val lastMonday = thisMonday.minusWeeks(1)
                lastMonday to lastMonday.plusDays(6)
            }
            ZhijiPeriod.MONTH -> {
                val lastMonth = today.minusMonths(1)
                val start = lastMonth.withDayOfMonth(1)
                // For a month, the previous range uses the previous month's own length and not the
                // current one.
                start to start.plusDays(lastMonth.lengthOfMonth() - 1L)
            }
        }
    }

    /** 日期范围内每日主夜睡眠（ms）的平均值，仅统计有数据的天数；跳过今天之后的日期 */
    private fun averageMainNightSleepMsForDateRange(
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
        historical: List<DailyHealthDataEntity>,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long? {
        val today = LocalDate.now(zone)
        val values = mutableListOf<Long>()
        var d = rangeStart
        // Days after today are never visited, so a future date cannot count as a missing night.
        while (!d.isAfter(rangeEnd) && !d.isAfter(today)) {
            mainNightSleepMsForDate(d, historical, zone)?.let { values.add(it) }
            d = d.plusDays(1)
        }
        // The average covers only nights that have data. If no night has data, the result is null
        // and not 0.
        return values.takeIf { it.isNotEmpty() }?.average()?.toLong()
    }

    /** 睡眠的 sparkline 点：日=每个时段的睡眠分钟数，周=每天睡眠小时，月=每周平均睡眠小时 */
    private fun sleepSparklinePoints(
        period: ZhijiPeriod,
        periodRange: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Float> = when (period) {
        ZhijiPeriod.DAY -> {
            val bucketCount = periodBucketCount(ZhijiPeriod.DAY)
            val buckets = FloatArray(bucketCount)
            val anchor = mainNightAnchorMsForDate(today, zone)
            val (broadStart, broadEnd) = mainNightBroadWindowMs(anchor)
            val nightRows = historical.filter { it.timestamp in broadStart..broadEnd }
            val (sessionStart, sessionEnd) = mainNightSleepBoundsFromRows(nightRows, anchor) ?: return buckets.toList()
            // This filters the full history rather than nightRows. Only sleepType 2..4 counts as
            // sleep, and a null type is treated as 0 and dropped.
            val nightSleeps = historical.filter { e ->
                e.timestamp in sessionStart..sessionEnd &&
                    (e.sleepType ?: 0).let { st -> st in 2..4 }
            }.sortedBy { it.timestamp }
            // This uses double division so that ranges not evenly divisible by bucketCount still
            // spread across all buckets.
            val bucketDuration = (periodRange.second - periodRange.first).toDouble() / bucketCount
            // Each sample's duration is the gap to the next sample, capped at 30 minutes so a gap
            // in the data does not count as sleep. The last sample has no successor and adds
            // nothing.
            for (i in 0 until nightSleeps.size - 1) {
                val e = nightSleeps[i]
                // The session can start before the day's range, for example the evening before, so
                // samples outside periodRange are skipped.
                if (e.timestamp < periodRange.first || e.timestamp >= periodRange.second) continue
                val nextTimestamp = nightSleeps[i + 1].timestamp
                val durationMs = (nextTimestamp - e.timestamp).coerceAtMost(1_800_000L)
                val minutes = durationMs / 60_000f
                val bucketIndex = ((e.timestamp - periodRange.first) / bucketDuration).toInt()
                // Rounding can put the final instant at bucketCount, so the index is clamped into
                // the last bucket.
                buckets[bucketIndex.coerceAtMost(bucketCount - 1)] += minutes
            }
            buckets.toList()
        }
        ZhijiPeriod.WEEK -> {
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            (0 until 7).map { offset ->
                val d = monday.plusDays(offset.toLong())
                if (d.isAfter(today)) 0f
                else (mainNightSleepMsForDate(d, historical, zone) ?: 0L) / 3_600_000f
            }
        }
        ZhijiPeriod.MONTH -> {
            val bucketCount = periodBucketCount(ZhijiPeriod.MONTH, today)
            val startOfMonth = today.withDayOfMonth(1)
            val daysInMonth = today.lengthOfMonth()
            (0 until bucketCount).map { week ->
                val weekStart = week * 7 + 1
                // Week buckets cover days 1–7, 8–14 and so on. A week that starts after today
                // plots 0.
                if (weekStart > today.dayOfMonth) return@map 0f
                val weekEnd = minOf(week * 7 + 7, daysInMonth)
                val rangeStart = startOfMonth.withDayOfMonth(weekStart)
                // The week's end is clipped to today, so a partial week averages only the days
                // that have passed.
                val rangeEnd = startOfMonth.withDayOfMonth(minOf(weekEnd, today.dayOfMonth))
                (averageMainNightSleepMsForDateRange(rangeStart, rangeEnd, historical, zone)?.let { it / 3_600_000f } ?: 0f)
            }
        }
    }

    private fun computeSleepMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val (rangeStart, rangeEnd) = periodDateRange(period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)
        val totalMs = when (period) {
            ZhijiPeriod.DAY -> mainNightSleepMsForDate(today, historical, zone)
            else -> averageMainNightSleepMsForDateRange(rangeStart, rangeEnd, historical, zone)
        }
        val prevTotalMs = when (period) {
            // For a day, tonight's main night is compared with yesterday's.
            ZhijiPeriod.DAY -> mainNightSleepMsForDate(today.minusDays(1), historical, zone)
            else -> averageMainNightSleepMsForDateRange(prevStart, prevEnd, historical, zone)
        }

        val totalDurationText = totalMs?.formatSleepDurationMs() ?: "--"

        val migLabel = periodLabel(period)
        val (delta, up) = if (totalMs != null && prevTotalMs != null) {
            val diffMs = totalMs - prevTotalMs
            val diffHours = diffMs / 3_600_000.0
            // The %+ format always prints a sign, so -5,400,000 ms becomes "-1.5". Locale.CHINA
            // keeps '.' as the decimal mark on every device.
            val diffStr = String.format(Locale.CHINA, "%+.1f", diffHours)
            "较上$migLabel ${diffStr}小时" to (diffMs >= 0)
        } else "" to null

        val points = sleepSparklinePoints(period, days, historical, today, zone)

        return ZhijiMetric(
            "睡眠时长", totalDurationText, "", delta, up, points, Color(0xFF7B61FF), "sleep"
        )
    }

}
