package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.ui.theme.zhijiTextSecondary
import java.time.LocalDate
import java.time.ZoneId

object ZhijiDataEngine {

    private data class WellnessLogEntry(
        val taskId: String,
        val title: String,
        val tag: String,
        val date: LocalDate?,
    )

    private data class WellnessBucket(
        val label: String,
        val startDate: LocalDate?,
        val endDate: LocalDate?,
        val lightCount: Int,
        val dailyCount: Int,
        val deepCount: Int,
        val total: Int,
        val entries: List<WellnessLogEntry>,
    )

    // ── Individual metrics ────────────────────────────────────────────────────

    private fun computeHRVMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        /**
         * Missing HRV and readings outside 1–300 ms are dropped before averaging, in both periods
         * alike.
         */
        val cur = historical
            .filter { it.timestamp in days.first until days.second }
            .mapNotNull { it.hrv?.toFloat() }
            .filter { it in 1f..300f }
        val curAvg = avg(cur)

        val prev = prevPeriodDays(period)
        val prevVals = historical
            .filter { it.timestamp in prev.first until prev.second }
            .mapNotNull { it.hrv?.toFloat() }
            .filter { it in 1f..300f }
        val prevAvg = avg(prevVals)

        val period_label = periodLabel(period)
        /**
         * A zero average shows "--" instead of "0".
         */
        val value = if (curAvg > 0f) "${curAvg.toInt()}" else "--"
        /**
         * Only compare when both periods have a positive average, which also keeps prevAvg out of
         * the division. For example, 55 ms now against 50 ms before gives "+10%".
         */
        val (comparison, trendUp) = if (curAvg > 0 && prevAvg > 0) {
            // toInt truncates toward zero, so a drop of less than 1% prints "+0%" and counts as
            // up.
            val pct = ((curAvg - prevAvg) / prevAvg * 100).toInt()
            "较上$period_label ${if (pct >= 0) "+" else ""}${pct}%" to (pct >= 0)
        } else "" to null

        val sparkline = sparklinePoints(period, days, historical) { it.hrv?.toFloat() }
        return ZhijiMetric(
            name = "HRV平均值",
            value = value,
            unit = "ms",
            comparison = comparison,
            trendUp = trendUp,
            sparkline = sparkline,
            color = Color(0xFF4CAF83),
            iconKey = "hrv"
        )
    }

    private fun computeStressMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // Only stress values within 0–100 are averaged.
        val cur = historical
            .filter { it.timestamp in days.first until days.second }
            .mapNotNull { it.stressIndex?.toFloat() }
            .filter { it in 0f..100f }
        val curAvg = avg(cur)

        val prev = prevPeriodDays(period)
        val prevVals = historical
            .filter { it.timestamp in prev.first until prev.second }
            .mapNotNull { it.stressIndex?.toFloat() }
            .filter { it in 0f..100f }
        val prevAvg = avg(prevVals)

        val period_label = periodLabel(period)
        val value = if (curAvg > 0f) "${curAvg.toInt()}" else "--"
        val (comparison, trendUp) = if (curAvg > 0 && prevAvg > 0) {
            // Stress is compared in points rather than percent. trendUp is true when stress fell
            // or held, since lower is better. For example, 42 against 50 gives "-8分".
            val diff = (curAvg - prevAvg).toInt()
            "较上$period_label ${if (diff >= 0) "+" else ""}${diff}分" to (diff <= 0)
        } else "" to null

        val sparkline = sparklinePoints(period, days, historical) { it.stressIndex?.toFloat() }
        return ZhijiMetric(
            name = "压力指数",
            value = value,
            unit = "分",
            comparison = comparison,
            trendUp = trendUp,
            sparkline = sparkline,
            color = Color(0xFFFF8C42),
            iconKey = "stress"
        )
    }

    private fun computeStepsMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // Step ranges use calendar dates in the device's default zone. today is taken once so both
        // ranges and the sparkline share it.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        val (curStart, curEnd) = periodDateRange(period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)

        val curSteps = dailyMaxStepsInDateRange(curStart, curEnd, historical, zone)
        val prevSteps = dailyMaxStepsInDateRange(prevStart, prevEnd, historical, zone)

        // A single day shows that day's steps; longer periods show the daily average
        val curSum = when (period) {
            // A day with no step record yields 0, which shows as "--".
            ZhijiPeriod.DAY -> curSteps.firstOrNull()?.toFloat() ?: 0f
            else -> if (curSteps.isEmpty()) 0f else curSteps.average().toFloat()
        }
        val prevSum = when (period) {
            ZhijiPeriod.DAY -> prevSteps.firstOrNull()?.toFloat() ?: 0f
            else -> if (prevSteps.isEmpty()) 0f else prevSteps.average().toFloat()
        }

        val period_label = periodLabel(period)
        val value = if (curSum > 0f) "${curSum.toInt()}" else "--"
        // For example, a daily average of 8200 against 7600 gives "+600步".
        val (comparison, trendUp) = if (curSum > 0 && prevSum > 0) {
            val diff = (curSum - prevSum).toInt()
            "较上$period_label ${if (diff >= 0) "+" else ""}${diff}步" to (diff >= 0)
        } else "" to null

        val sparkline = stepsSparklinePoints(period, days, historical, today, zone)
        return ZhijiMetric(
            name = if (period == ZhijiPeriod.DAY) "步数" else "平均步数",
            value = value,
            unit = "步",
            comparison = comparison,
            trendUp = trendUp,
            sparkline = sparkline,
            color = Color(0xFF4A90D9),
            iconKey = "steps"
        )
    }

    /**
     * Ids with no match fall back to the secondary text colour. Stress and temperature share one
     * colour.
     */
    private fun colorForMetricId(id: String): Color = when (id) {
        "steps" -> Color(0xFF4A90D9)
        "heartRate" -> Color(0xFFE05C5C)
        "hrv" -> Color(0xFF4CAF83)
        "stress" -> Color(0xFFFF8C42)
        "temperature" -> Color(0xFFFF8C42)
        "bloodOxygen" -> Color(0xFF6BAED6)
        "sleep" -> Color(0xFF7B61FF)
        else -> zhijiTextSecondary
    }

    /**
     * Unknown ids use the "circle" icon.
     */
    private fun iconForMetricId(id: String): String = when (id) {
        "steps" -> "steps"
        "heartRate" -> "heart"
        "hrv" -> "hrv"
        "stress" -> "stress"
        "temperature" -> "thermometer"
        "bloodOxygen" -> "blood"
        "sleep" -> "sleep"
        else -> "circle"
    }

}
