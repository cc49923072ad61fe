/*
 * Builds the six-metric monitoring overview shown inside a lazy list item. It takes values from
 * the ring's per-day record when a past calendar day is selected, and otherwise from averages of
 * today's rows in the trend window. Each value is formatted as display text and also graded by
 * HealthMetricAlertEvaluator, with a flag overlaid for keys found in the sync-abnormal alert rows.
 * The texts are published to AppState. A three-column grid is rendered whose taps switch the
 * shared trend metric.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.BodySummaryResponse
import com.bellavia.ring.data.ChangeAlertRow
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.MetricOverviewEval
import com.bellavia.ring.data.MonitoringOverview
import com.bellavia.ring.data.MonthlyCalendarDay
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepNightStatistics
import java.time.LocalDate
import java.time.ZoneId

/**
 * All inputs are read through MutableState, so a change in the selected day, month, profile, body
 * summary, time index or daily data recomposes this item.
 */
internal class MonitoringItemContent(
    private val today: LocalDate,
    private val trendWindowRows: List<DailyHealthDataEntity>,
    private val syncAbnormalAlertRows: List<ChangeAlertRow>,
    private val selectedDay: MutableState<MonthlyCalendarDay?>,
    private val displayYear: MutableState<Int>,
    private val displayMonth: MutableState<Int>,
    private val ringDailyData: MutableState<Map<Int, DailyHealthDataEntity>>,
    private val localProfile: MutableState<UserProfile>,
    private val sleepNightStatsForAlerts: MutableState<SleepNightStatistics?>,
    private val bodySummary: MutableState<BodySummaryResponse?>,
    private val localShichenIndex: MutableState<Int>,
    private val trendMetric: MutableState<String>
) {
@Composable
operator fun invoke(item: LazyItemScope) {
                // ── 监管总览：日历选中的过去日优先，否则用今日数据推算 ──
                val selDay = selectedDay.value
                // Combines the day number of the selected calendar cell with the displayed year
                // and month; a null selection gives a null date.
                val selDate = selDay?.let {
                    LocalDate.of(displayYear.value, displayMonth.value, it.date)
                }
                // Only days strictly before today count as past, so selecting today or a future
                // day uses the live averages.
                val isPast = selDate != null && selDate.isBefore(today)
                // 过去日从按日数据中取单点
                val dayRing = if (isPast) ringDailyData.value[selDay!!.date] else null

                // ── 从当日实时数据取平均值作为总览兜底 ──
                val todayMs = LocalDate.now()
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                // Keeps only rows stamped at or after local midnight of the current system date.
                val dayTrendRows = trendWindowRows.filter { it.timestamp >= todayMs }
                // Each average drops null and invalid readings first, so a day with only invalid
                // samples yields null and later shows "--".
                val todayAvgHrv = dayTrendRows.todayAvg({ it.hrv }, { HealthMetricAlertEvaluator.isValidHrv(it) })
                val todayAvgHr = dayTrendRows.todayAvg({ it.heartRate }, { HealthMetricAlertEvaluator.isValidHr(it) })
                val todayAvgStress = dayTrendRows.todayAvg({ it.stressIndex }, { HealthMetricAlertEvaluator.isValidStress(it) })
                val todayAvgBo = dayTrendRows.todayAvg({ it.bloodOxygen }, { HealthMetricAlertEvaluator.isValidSpo2(it) })
                // Temperature is averaged separately from todayAvg. The raw value is in hundredths
                // of a degree, so 3655 is shown as "36.55°C".
                val todayAvgTemp = dayTrendRows.mapNotNull { it.temperature }.filter { HealthMetricAlertEvaluator.isValidTempRaw(it) }.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size }
                val todayAvgTempText = todayAvgTemp?.let { "%.2f°C".format(it / 100.0) }
                // 睡眠：取趋势窗口内最后一条有效睡眠数据；无数据则 null（显示 --）
                val todayAvgSleep = trendWindowRows.reversed().firstOrNull { it.sleepType?.let { t -> trendChartValidSleep(t) } == true }

                // Each text follows the same precedence: the past-day value, then today's average,
                // then "--".
                val hrvText = dayRing?.hrv?.let { "$it ms" }
                    ?: todayAvgHrv?.let { "$it ms" } ?: "--"
                val tempText = dayRing?.temperatureDisplay
                    ?: todayAvgTempText ?: "--"
                val hrText = dayRing?.heartRate?.let { "$it bpm" }
                    ?: todayAvgHr?.let { "$it bpm" } ?: "--"
                val sleepText = dayRing?.sleepTypeDisplay
                    ?: todayAvgSleep?.sleepTypeDisplay ?: "--"
                val stressText = dayRing?.stressIndex?.toString()
                    ?: todayAvgStress?.toString() ?: "--"
                val oxygenText = dayRing?.bloodOxygen?.let { "$it%" }
                    ?: todayAvgBo?.let { "$it%" } ?: "--"

                // These raw values follow the same precedence as the texts and feed the
                // evaluators. Temperature stays in raw units here.
                val eHr = dayRing?.heartRate ?: todayAvgHr
                val eHrv = dayRing?.hrv ?: todayAvgHrv
                val eT = dayRing?.temperature ?: todayAvgTemp
                val eSt = dayRing?.stressIndex ?: todayAvgStress
                val eBo = dayRing?.bloodOxygen ?: todayAvgBo

                // Metric keys that were reported abnormal during sync; overviewEval marks the
                // matching evaluations.
                val hikTyping = HealthMetricAlertEvaluator.syncAbnormalOverviewKeys(syncAbnormalAlertRows)
                val profileLive = localProfile.value

                val hrEval = overviewEval(hikTyping, "heartRate", HealthMetricAlertEvaluator.evalHeartRate(eHr))
                val hrvEval = overviewEval(hikTyping, "hrv", HealthMetricAlertEvaluator.evalHrv(eHrv, profileLive.birthYear))
                val tempEval = overviewEval(hikTyping, "temperature", HealthMetricAlertEvaluator.evalTemperature(eT))
                val stressEval = overviewEval(hikTyping, "stress", HealthMetricAlertEvaluator.evalStress(eSt))
                val spo2Eval = overviewEval(hikTyping, "spo2", HealthMetricAlertEvaluator.evalSpo2(eBo))
                // Sleep is graded only for today and later, from last night's statistics; a past
                // day has no sleep evaluation.
                val sleepEval = if (isPast) null else
                    overviewEval(hikTyping, "sleep", HealthMetricAlertEvaluator.evalSleepLastNight(sleepNightStatsForAlerts.value))

                // SideEffect runs after a composition commits, so the shared overview is only
                // updated with texts that were actually displayed.
                SideEffect {
                    AppState.monitoringOverview = MonitoringOverview(
                        hrvText, tempText,
                        hrText, sleepText,
                        stressText, oxygenText
                    )
                }

                val bodySummarySnap = bodySummary.value
                val bm = bodySummarySnap?.metrics

                val shichenI = localShichenIndex.value

                // The order here sets the grid order. Sleep uses a fixed description, and HRV's
                // text is derived from the trend rows rather than the time-of-day index.
                val metricItems3 = listOf(
                    MetricItem3Col(Icons.Filled.Favorite, Color(0xFFE76F51), "心率", "心神/心气", hrText, "heartRate", bm?.hr, metricReflectionText("heartRate", shichenI, hrText, bodySummarySnap), hrEval),
                    MetricItem3Col(Icons.Filled.MonitorHeart, Color(0xFF52B788), "HRV", "心神/自主神气", hrvText, "hrv", bm?.hrv, hrvReflectionText(eHrv, trendWindowRows), hrvEval),
                    MetricItem3Col(Icons.Filled.Thermostat, Color(0xFFF4A261), "体温", "寒热/阳气", tempText, "temperature", bm?.temp, metricReflectionText("temperature", shichenI, tempText, bodySummarySnap), tempEval),
                    MetricItem3Col(Icons.Filled.Spa, Color(0xFF6B9E6B), "压力指数", "肝气疏泄", stressText, "stress", bm?.stress, metricReflectionText("stress", shichenI, stressText, bodySummarySnap), stressEval),
                    MetricItem3Col(Icons.Filled.Bedtime, Color(0xFF9B72CF), "睡眠", "心神/肝血/肾气", sleepText, "sleep", bm?.sleep, "反映睡眠质量与恢复状态", sleepEval),
                    MetricItem3Col(Icons.Filled.WaterDrop, Color(0xFF4D9FE8), "血氧", "肺气与宗气", oxygenText, "spo2", bm?.spo2, metricReflectionText("spo2", shichenI, oxygenText, bodySummarySnap), spo2Eval)
                )

                // The click callback receives the tapped item's key.
                MetricsThreeColGrid(
                    metricItems3,
                    { key: String ->
                        // 睡眠无数据时不切换趋势指标
                        val hasValue = when (key) {
                            "sleep" -> sleepText != "--"
                            else -> true
                        }
                        // Tapping sleep while its text is "--" leaves the current trend metric
                        // unchanged; every other key is always accepted.
                        if (hasValue) trendMetric.value = key
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp)
                )
}
}

/**
 * Integer mean of valid values, e.g. 70 and 71 give 141 / 2 = 70 after truncation. The sum is kept
 * in a Long so that many large readings cannot overflow Int. Only Int values are averaged; any
 * other Number type returns null, as does an empty list.
 */
private fun <T : Number> List<DailyHealthDataEntity>.todayAvg(
    selector: (DailyHealthDataEntity) -> T?,
    validator: (T) -> Boolean
): T? {
    val values = mapNotNull(selector).filter(validator)
    if (values.isEmpty()) return null

    @Suppress("UNCHECKED_CAST")
    return when (values.first()) {
        is Int -> {
            var total = 0L
            for (v in values) total += (v as Int).toLong()
            (total / values.size).toInt() as T
        }
        else -> null
    }
}

/**
 * A null base stays null. When the key is in the set, the result is a copy with its first
 * constructor property set to true; otherwise base is returned unchanged.
 */
private fun overviewEval(hikyTyping: Set<String>, key: String, base: MetricOverviewEval?): MetricOverviewEval? =
    base?.let { if (key in hikyTyping) it.copy(true) else it }
