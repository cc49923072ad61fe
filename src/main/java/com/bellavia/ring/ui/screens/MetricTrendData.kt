/*
 * Turns stored daily health rows into trend data and text for the metric trend views.
 * prepareMetricTrend picks a title and unit by metric key and extracts valid, sorted samples;
 * trendAggregateBars folds those samples into per-day values and then into weekly or monthly bar
 * averages. The format and colour helpers render values for both chart kinds, and
 * trendAggregateDataStartMs gives the earliest time the bars need.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.ui.theme.tcmPrimary
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 睡眠分期编码 1..4（清醒、浅睡、深睡、快速眼动）为有效睡眠采样 */
internal fun trendChartValidSleep(t: Int): Boolean = t in 1..4

/** 趋势弹窗的数据起点：本年 1 月 1 日与近 4 周（周一 0 点起）中较早者 */
internal fun trendAggregateDataStartMs(today: LocalDate = LocalDate.now()): Long {
    // In early January the Monday three weeks back falls in the previous year and wins; otherwise
    // 1 January is earlier.
    val weeksStart = today.with(DayOfWeek.MONDAY).minusWeeks(3)
    return minOf(today.withDayOfYear(1), weeksStart)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/** 指标的趋势标题、单位与按时间排序的有效采样点（体温为摄氏度，睡眠为分期编码，步数为每日最大值） */
internal fun prepareMetricTrend(metric: String, rows: List<DailyHealthDataEntity>): MetricTrendPrepared {
    // Any key not listed falls back to steps.
    val (title, unit) = when (metric) {
        "heartRate" -> "心率趋势" to "bpm"
        "hrv" -> "HRV 趋势" to "ms"
        "temperature" -> "体温趋势" to "°C"
        "stress" -> "压力指数趋势" to ""
        "sleep" -> "睡眠趋势" to ""
        "spo2" -> "血氧趋势" to "%"
        else -> "步数趋势" to "步"
    }
    // Keeps rows whose selected value is non-null and passes valid, pairing the row timestamp with
    // value/scale; temperature is divided by 100, e.g. 3652 becomes 36.52.
    fun pts(sel: (DailyHealthDataEntity) -> Int?, valid: (Int) -> Boolean, scale: Float = 1f) =
        rows.mapNotNull { r -> sel(r)?.takeIf(valid)?.let { r.timestamp to it / scale } }
    // Steps are grouped by dayBoundaryMs, each day keeping its largest count at that boundary
    // time; every list is then sorted with MetricTrendPairComparator.
    val points = when (metric) {
        "heartRate" -> pts({ it.heartRate }, HealthMetricAlertEvaluator::isValidHr)
        "hrv" -> pts({ it.hrv }, HealthMetricAlertEvaluator::isValidHrv)
        "temperature" -> pts({ it.temperature }, HealthMetricAlertEvaluator::isValidTempRaw, 100f)
        "stress" -> pts({ it.stressIndex }, HealthMetricAlertEvaluator::isValidStress)
        "sleep" -> pts({ it.sleepType }, ::trendChartValidSleep)
        "spo2" -> pts({ it.bloodOxygen }, HealthMetricAlertEvaluator::isValidSpo2)
        else -> rows.filter { it.steps != null }
            .groupBy { DailyHealthDataEntity.dayBoundaryMs(it.timestamp) }
            .map { (day, dayRows) -> day to dayRows.maxOf { it.steps!! }.toFloat() }
    }.sortedWith(MetricTrendPairComparator())
    return MetricTrendPrepared(title, unit, points)
}

/**
 * 周、月柱状图：周为近 4 周（周一起），月为本年度 1 月至本月。每柱为该期内按日均值再取平均；
 * 睡眠为每晚睡眠时长（小时，相邻采样间隔封顶 20 分钟，14 点后的采样记入次日）。
 */
internal fun trendAggregateBars(
    metric: String,
    points: List<Pair<Long, Float>>,
    granularity: TrendGranularity,
    today: LocalDate = LocalDate.now(),
): List<TrendBarPoint> {
    val zone = ZoneId.systemDefault()
    fun dateOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    val daily: Map<LocalDate, Float> = if (metric == "sleep") {
        val nights = mutableMapOf<LocalDate, Float>()
        for (i in 0 until points.size - 1) {
            val (t, stage) = points[i]
            // Only stages 2..4 add time; stage 1 and the last sample, which has no successor, add
            // nothing.
            if (stage.toInt() !in 2..4) continue
            val gap = (points[i + 1].first - t).coerceIn(0L, 1_200_000L)
            // Shifting by 10 hours files samples from 14:00 onward under the next date. Example: a
            // stage-3 sample at 23:00 followed by one at 23:40 adds 20 minutes (0.33 h) to the
            // next date.
            val night = dateOf(t + 10 * 3_600_000L)
            nights[night] = (nights[night] ?: 0f) + gap / 3.6e6f
        }
        nights
    } else {
        // Other metrics get one mean per local day, so a day with many samples weighs the same as
        // a day with few.
        points.groupBy { dateOf(it.first) }.mapValues { (_, v) -> v.map { it.second }.average().toFloat() }
    }
    // Mean of the daily values in [from, toExcl); null when no day in range has data, which the
    // bar chart shows as --.
    fun avgOf(from: LocalDate, toExcl: LocalDate) =
        daily.filterKeys { !it.isBefore(from) && it.isBefore(toExcl) }.values.takeIf { it.isNotEmpty() }?.average()?.toFloat()
    // Monthly bars run January through the current month; weekly bars are the three previous weeks
    // and the current one, oldest first, the last labelled 本周.
    return if (granularity == TrendGranularity.MONTH) {
        (1..today.monthValue).map { m ->
            val from = LocalDate.of(today.year, m, 1)
            TrendBarPoint("${m}月", avgOf(from, from.plusMonths(1)))
        }
    } else {
        val thisWeek = today.with(DayOfWeek.MONDAY)
        (3 downTo 0).map { w ->
            val from = thisWeek.minusWeeks(w.toLong())
            TrendBarPoint("${from.monthValue}/${from.dayOfMonth}", avgOf(from, from.plusWeeks(1)), if (w == 0) "本周" else null)
        }
    }
}

/** 原始采样值的显示：体温保留两位小数，其余取整 */
internal fun formatMetricValue(metric: String, value: Float, unit: String): String {
    val num = if (metric == "temperature") "%.2f".format(value) else "%.0f".format(value)
    // Empty, % and °C units attach with no space; others get one, e.g. 72 bpm but 98%.
    return if (unit.isEmpty() || unit == "%" || unit == "°C") "$num$unit" else "$num $unit"
}

/** 周/月均值的显示：睡眠为小时数，体温两位小数，其余一位小数 */
internal fun formatWeekTrendValue(metric: String, value: Float, unit: String): String = when (metric) {
    "sleep" -> "%.1f小时".format(value)
    "temperature" -> "%.2f%s".format(value, unit)
    else -> {
        // °C is absent here because temperature returns from its own branch above.
        val num = "%.1f".format(value)
        if (unit.isEmpty() || unit == "%") "$num$unit" else "$num $unit"
    }
}

/** 柱状图颜色与指标卡片图标颜色一致 */
internal fun trendMetricBarColor(metric: String): Color = when (metric) {
    "heartRate" -> Color(0xFFE76F51)
    "hrv" -> Color(0xFF52B788)
    "temperature" -> Color(0xFFF4A261)
    "stress" -> Color(0xFF6B9E6B)
    "sleep" -> Color(0xFF9B72CF)
    "spo2" -> Color(0xFF4D9FE8)
    else -> tcmPrimary
}

/** 指标说明弹窗的文字 */
internal fun getMetricIndicatorHelpText(metric: String): String = when (metric) {
    "heartRate" -> "心率：指环光电传感器测得的每分钟心跳次数。静息心率 60–100 bpm 为正常范围，低于 60 记为偏低、高于 100 记为偏快。日视图为每次检测的采样，周、月视图为按日均值再求平均。"
    "hrv" -> "HRV（心率变异性）：相邻心跳间期的波动，单位 ms，反映自主神经调节能力。数值随年龄下降，低于同龄参考下限记为偏低。"
    "temperature" -> "体温：指环测得的体表温度，36.0–37.2°C 为参考范围。体表温度受环境影响，宜看趋势而非单次读数。"
    "stress" -> "压力指数：由心率与 HRV 推算的 1–100 指数，数值越高表示交感神经越活跃，60 及以上记为偏高。"
    "sleep" -> "睡眠：指环按采样记录清醒、浅睡、深睡与快速眼动四种分期。日视图可切换线性图与块状图；周、月视图为每晚主睡眠时长的平均值（相邻采样间隔最多计 20 分钟）。"
    "spo2" -> "血氧：血液中氧合血红蛋白的比例。95% 以上为正常，低于参考值记为偏低；佩戴松动或手部活动会影响读数。"
    else -> "步数：指环记录的当日累计步数，取每日最大值。周、月视图为按日步数求平均。"
}
