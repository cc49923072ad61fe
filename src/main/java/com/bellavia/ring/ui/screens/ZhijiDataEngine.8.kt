package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.bellavia.ring.data.local.DailyHealthDataEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

object ZhijiDataEngine {

    // ─── Shared period helpers ────────────────────────────────────────────

    /**
     * Returns the [start, end) epoch millis for the given period, using the device's
     * default zone.
     */
    private fun periodDays(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<Long, Long> {
        val zone = ZoneId.systemDefault()
        return when (period) {
            ZhijiPeriod.DAY -> {
                val s = today.atStartOfDay(zone).toInstant().toEpochMilli()
                // A fixed 86,400,000 ms span rather than the next midnight, so on a day when the
                // clocks change the window ends an hour off from the calendar day.
                Pair(s, s + 86400000L)
            }
            ZhijiPeriod.WEEK -> {
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val s = monday.atStartOfDay(zone).toInstant().toEpochMilli()
                // 604,800,000 ms is 7 × 86,400,000, counted from Monday 00:00.
                Pair(s, s + 604800000L)
            }
            ZhijiPeriod.MONTH -> {
                val first = today.withDayOfMonth(1)
                val firstNext = first.plusMonths(1)
                val s = first.atStartOfDay(zone).toInstant().toEpochMilli()
                val e = firstNext.atStartOfDay(zone).toInstant().toEpochMilli()
                Pair(s, e)
            }
        }
    }

    /** Previous period window for comparison (same duration shifted back by one period). */
    private fun prevPeriodDays(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<Long, Long> {
        val cur = periodDays(period, today)
        val duration = cur.second - cur.first
        // The shift equals the current window's length. For MONTH in March (31 days) of a non-leap
        // year, the previous window is the 31 days before March 1, starting on January 29.
        return Pair(cur.first - duration, cur.first)
    }

    // ─── Sparkline helpers ────────────────────────────────────────────────

    /** Averages the positive extracted values into equal-width time buckets across the period. */
    private fun sparklinePoints(
        period: ZhijiPeriod,
        periodRange: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>,
        extract: (DailyHealthDataEntity) -> Float?
    ): List<Float> {
        val buckets = periodBucketCount(period)
        val bucketSums = FloatArray(buckets)
        val bucketCounts = IntArray(buckets)
        // The step is a Double so that buckets stay equal-width even when the span does not divide
        // evenly by the bucket count.
        val step = (periodRange.second - periodRange.first).toDouble() / buckets

        for (item in historical) {
            if (item.timestamp < periodRange.first || item.timestamp >= periodRange.second) continue
            val v = extract(item)
            // Zero and negative values count as no reading and are left out of the averages.
            if (v != null && !(v <= 0.0f)) {
                // Clamped so that rounding in the Double division can never index one past the
                // last bucket.
                val idx = ((item.timestamp - periodRange.first) / step).toInt().coerceAtMost(buckets - 1)
                bucketSums[idx] += v
                bucketCounts[idx]++
            }
        }
        // A bucket with no readings reports 0, the same as "no data".
        return bucketSums.indices.map { i ->
            if (bucketCounts[i] > 0) bucketSums[i] / bucketCounts[i] else 0.0f
        }
    }

    private fun maxStepsForDayBoundary(dayBoundary: Long, historical: List<DailyHealthDataEntity>): Int? {
        // Matches entries whose date equals that day's start-of-day millis. Returns null when the
        // day has no positive step count.
        return historical.filter { it.date == dayBoundary && (it.steps ?: 0) > 0 }.maxOfOrNull { it.steps!! }
    }

    /** Returns daily per-day max steps for dates in [rangeStart, rangeEnd], excluding future dates. */
    private fun dailyMaxStepsInDateRange(
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
        historical: List<DailyHealthDataEntity>,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Int> {
        val today = LocalDate.now(zone)
        val result = mutableListOf<Int>()
        var date = rangeStart
        // Stops at today, so future dates never contribute. The result is empty when rangeStart is
        // after today.
        while (!date.isAfter(rangeEnd) && !date.isAfter(today)) {
            val dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val maxSteps = maxStepsForDayBoundary(dayStart, historical)
            if (maxSteps != null) result.add(maxSteps)
            date = date.plusDays(1)
        }
        return result
    }

    private fun stepsSparklinePoints(
        period: ZhijiPeriod,
        periodRange: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Float> {
        return when (period) {
            ZhijiPeriod.DAY -> {
                val buckets = periodBucketCount(period)
                val bucketMax = FloatArray(buckets)
                val todayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
                val step = (periodRange.second - periodRange.first).toDouble() / buckets
                historical.forEach { item ->
                    if (item.date != todayStart || item.timestamp < periodRange.first || item.timestamp >= periodRange.second)
                        return@forEach
                    val steps = item.steps ?: return@forEach
                    if (steps > 0) {
                        val idx = ((item.timestamp - periodRange.first) / step).toInt().coerceAtMost(buckets - 1)
                        bucketMax[idx] = maxOf(bucketMax[idx], steps.toFloat())
                    }
                }
                bucketMax.toList()
            }
            ZhijiPeriod.WEEK -> {
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val result = mutableListOf<Float>()
                for (offset in 0 until 7) {
                    val d = monday.plusDays(offset.toLong())
                    if (d.isAfter(today)) {
                        result.add(0f)
                    } else {
                        val dateStart = d.atStartOfDay(zone).toInstant().toEpochMilli()
                        val maxSteps = maxStepsForDayBoundary(dateStart, historical)
                        result.add(if (maxSteps != null) maxSteps.toFloat() else 0f)
                    }
                }
                result.toList()
            }
            ZhijiPeriod.MONTH -> {
                val bucketCount = periodBucketCount(period, today)
                val monthStart = today.withDayOfMonth(1)
                val daysInMonth = today.lengthOfMonth()
                val result = mutableListOf<Float>()
                for (i in 0 until bucketCount) {
                    val segStartDay = i * 7 + 1
                    val segEndDay = (i + 1) * 7
                    // The month is split into 7-day segments starting on day 1. A segment that
                    // starts after today reports 0.
                    if (segStartDay > today.dayOfMonth) {
                        result.add(0f)
                    } else {
                        val effectiveEnd = minOf(segEndDay, daysInMonth)
                        val segStartDate = monthStart.withDayOfMonth(segStartDay)
                        // The segment end is clipped to both the month length and today. For
                        // example, on the 10th, segment 0 covers days 1–7 and segment 1 covers
                        // days 8–10.
                        val segEndDate = monthStart.withDayOfMonth(minOf(effectiveEnd, today.dayOfMonth))
                        val dailyMaxes = dailyMaxStepsInDateRange(segStartDate, segEndDate, historical, zone)
                        // Averages only the days that have data; days without data are skipped
                        // rather than counted as zero.
                        result.add(if (dailyMaxes.isNotEmpty()) dailyMaxes.average().toFloat() else 0f)
                    }
                }
                result.toList()
            }
        }
    }

    // ─── Metric computation functions ─────────────────────────────────────

    private fun avg(vals: List<Float>): Float = if (vals.isEmpty()) 0f else vals.sum() / vals.size

    // ── Heart rate ──────────────────────────────────────────────────────

    private fun computeHRMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // The window end is exclusive, and values outside 30–220 are dropped before averaging.
        val curValues = historical
            .filter { it.timestamp in days.first..(days.second - 1) }
            .mapNotNull { it.heartRate?.toFloat() }
            .filter { it in 30f..220f }
        val cur = avg(curValues)

        val prev = prevPeriodDays(period)
        val prevValues = historical
            .filter { it.timestamp in prev.first..(prev.second - 1) }
            .mapNotNull { it.heartRate?.toFloat() }
            .filter { it in 30f..220f }
        val prevAvg = avg(prevValues)

        // An average of 0 means no usable readings, shown as "--". toInt truncates, so 72.9 shows
        // as 72.
        val value = if (cur > 0) cur.toInt().toString() else "--"
        val (changeText, isGood) = if (cur > 0f && prevAvg > 0f) {
            // The difference truncates toward zero: 72.6 against 70.9 gives +1. A zero or lower
            // change counts as good, and with either side missing, isGood is null.
            val diff = (cur - prevAvg).toInt()
            val sign = if (diff >= 0) "+" else ""
            Pair("$sign$diff", diff <= 0)
        } else Pair("", null)

        val sparkline = sparklinePoints(period, days, historical) { it.heartRate?.toFloat() }

        return ZhijiMetric(
            title = "心率", value = value, unit = "次/分",
            change = changeText, isGood = isGood,
            sparklineData = sparkline,
            lineColor = Color(0xFFE05C5C), iconKey = "heart"
        )
    }

    // ── Body temperature ────────────────────────────────────────────────

    private fun computeTempMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        val curValues = historical
            .filter { it.timestamp in days.first..(days.second - 1) }
            .mapNotNull { it.temperatureCelsius }
            .filter { it in 34f..40f }
        val cur = avg(curValues)

        val prev = prevPeriodDays(period)
        val prevValues = historical
            .filter { it.timestamp in prev.first..(prev.second - 1) }
            .mapNotNull { it.temperatureCelsius }
            .filter { it in 34f..40f }
        val prevAvg = avg(prevValues)

        val value = if (cur > 0) String.format("%.1f", cur) else "--"
        val changeText = if (cur > 0f && prevAvg > 0f) {
            // The sign is always shown: 36.5 against 36.8 gives "-0.3".
            String.format("%+.1f", cur - prevAvg)
        } else ""

        val sparkline = sparklinePoints(period, days, historical) { it.temperatureCelsius }

        // Temperature change has no good or bad direction, so isGood is always null.
        return ZhijiMetric(
            title = "体温", value = value, unit = "℃",
            change = changeText, isGood = null,
            sparklineData = sparkline,
            lineColor = Color(0xFFFF8C42), iconKey = "thermometer"
        )
    }

}
