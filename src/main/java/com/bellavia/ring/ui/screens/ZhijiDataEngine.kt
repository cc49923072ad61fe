package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.ui.theme.zhijiTextSecondary
import com.bellavia.ring.ui.theme.zhijiTrendDown
import com.bellavia.ring.ui.theme.zhijiTrendUp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.math.ceil
import org.json.JSONObject

object ZhijiDataEngine {

    private val gson = Gson()

    private val wellnessTags = setOf("轻养", "日养", "深养")
    private val organShortStatusMap = mapOf(
        "肝" to listOf("疏达自如", "舒展偏弱", "气郁明显"),
        "心" to listOf("安神充足", "安神不足", "心神失养"),
        "脾" to listOf("运化有力", "运化偏弱", "运化不足"),
        "肺" to listOf("清肃尚可", "宣降偏弱", "肺气不畅"),
        "肾" to listOf("蓄养充足", "蓄养偏弱", "肾气亏虚")
    )

    private val organList = listOf("肝", "心", "脾", "肺", "肾")

    /**
     * Three tier centres, one for each entry in every organ's status list in organShortStatusMap.
     * Both lists must keep the same length and order.
     */
    private val shortStatusTierCenters = listOf(87.5f, 60.0f, 22.5f)

    fun periodRangeLabel(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "今日数据"
        ZhijiPeriod.WEEK -> "本周数据"
        ZhijiPeriod.MONTH -> "本月数据"
    }

    fun tcmNoMeasurementHint(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "今日无测量记录"
        ZhijiPeriod.WEEK -> "本周无测量记录"
        ZhijiPeriod.MONTH -> "本月无测量记录"
    }

    fun metricsTrajectoryHint(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "从今日数据里，看见身体的细微变化"
        ZhijiPeriod.WEEK -> "从本周数据里，看见身体的细微变化"
        ZhijiPeriod.MONTH -> "从本月数据里，看见身体的细微变化"
    }

    fun metricDisplayLabel(icon: String, period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> dayMetricLabel(icon)
        ZhijiPeriod.WEEK, ZhijiPeriod.MONTH -> weekMonthMetricLabel(icon)
    }

    private fun dayMetricLabel(icon: String): String = when (icon) {
        "blood" -> "血氧"
        "heart" -> "心率"
        "thermometer" -> "体温"
        "sleep" -> "睡眠时长"
        "steps" -> "步数"
        "stress" -> "压力指数"
        "hrv" -> "HRV"
        else -> icon
    }

    private fun weekMonthMetricLabel(icon: String): String = when (icon) {
        "blood" -> "平均血氧"
        "heart" -> "平均心率"
        "thermometer" -> "平均体温"
        "sleep" -> "平均睡眠时长"
        "steps" -> "平均步数"
        "stress" -> "平均压力"
        "hrv" -> "平均HRV"
        else -> icon
    }

    private fun applyPeriodMetricLabels(
        metrics: List<ZhijiMetric>,
        period: ZhijiPeriod
    ): List<ZhijiMetric> =
        metrics.map { it.copy(label = metricDisplayLabel(it.icon, period)) }

    fun periodDateLabel(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): String {
        val fmt = DateTimeFormatter.ofPattern("MM.dd")
        return when (period) {
            ZhijiPeriod.DAY -> today.format(fmt)
            ZhijiPeriod.WEEK -> {
                // A Monday maps to itself and a Sunday maps back six days, so the range is always
                // Monday to Sunday.
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val sunday = monday.plusDays(6)
                "${monday.format(fmt)} - ${sunday.format(fmt)}"
            }
            ZhijiPeriod.MONTH -> today.format(DateTimeFormatter.ofPattern("yyyy.MM"))
        }
    }

    fun periodLabel(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "日"
        ZhijiPeriod.WEEK -> "周"
        ZhijiPeriod.MONTH -> "月"
    }

    fun periodBucketCount(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Int = when (period) {
        ZhijiPeriod.DAY -> 8
        ZhijiPeriod.WEEK -> 7
        // This counts started weeks, not calendar weeks. A 31-day month gives ceil(31 / 7.0) = 5
        // buckets, a 28-day month gives 4, and a 29-day month gives 5.
        ZhijiPeriod.MONTH -> ceil(today.lengthOfMonth() / 7.0).toInt()
    }

    fun periodXLabels(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): List<String> = when (period) {
        ZhijiPeriod.DAY -> listOf("0时", "3时", "6时", "9时", "12时", "15时", "18时", "21时")
        ZhijiPeriod.WEEK -> listOf("一", "二", "三", "四", "五", "六", "日")
        // This uses the same count as periodBucketCount, so the month labels always match the
        // number of buckets.
        ZhijiPeriod.MONTH -> (0 until periodBucketCount(period, today)).map { "第${it + 1}周" }
    }

    /**
     * Null means no trend and uses the secondary text colour.
     */
    fun changeColor(up: Boolean?): Color = when (up) {
        true -> zhijiTrendUp
        false -> zhijiTrendDown
        null -> zhijiTextSecondary
    }

    /** 折线图：需有正值；非月视图至少需两个正值 */
    fun sparklineVisible(points: List<Float>, period: ZhijiPeriod): Boolean {
        // Zero and negative points count as missing. The month view may show a single positive
        // point, but the day and week views need at least two.
        if (points.none { it > 0f }) return false
        if (period != ZhijiPeriod.MONTH) {
            if (points.count { it > 0f } < 2) return false
        }
        return true
    }

    /** 有接口指标时，睡眠、步数、血氧改用本地计算值（缺血氧则补上）；否则全部本地计算 */
    fun buildAllMetrics(
        period: ZhijiPeriod,
        historical: List<DailyHealthDataEntity>,
        apiMetrics: List<ZhijiMetric>?
    ): List<ZhijiMetric> {
        val days = periodDays(period)
        // These are computed before the branch so that the API path can substitute them by icon.
        val sleep = computeSleepMetric(period, days, historical)
        val steps = computeStepsMetric(period, days, historical)
        val spo2 = computeSpO2Metric(period, days, historical)
        if (apiMetrics != null) {
            val mapped = apiMetrics.map { m ->
                when (m.icon) {
                    "sleep" -> sleep
                    "steps" -> steps
                    "blood" -> spo2
                    else -> m
                }
            }
            // Each "blood" entry from the API is replaced in place, keeping the API order. Only
            // when the API sends none is the local SpO2 metric appended at the end.
            if (mapped.any { it.icon == "blood" }) {
                return applyPeriodMetricLabels(mapped, period)
            }
            return applyPeriodMetricLabels(mapped + spo2, period)
        }
        // Without API metrics, this fixed order is the display order.
        return applyPeriodMetricLabels(
            listOf(
                sleep,
                computeHRVMetric(period, days, historical),
                computeStressMetric(period, days, historical),
                computeStepsMetric(period, days, historical),
                computeHRMetric(period, days, historical),
                computeTempMetric(period, days, historical),
                computeSpO2Metric(period, days, historical)
            ),
            period
        )
    }

    fun wellnessMonthCacheKey(year: Int, month: Int) = "wellness_month_${year}_${month}"

    /** 按任务 id 缓存任务详情 */
    fun persistWellnessTaskDetails(tasks: List<WellnessTask>) {
        for (task in tasks) {
            // Each task is written under its own key, and a failure is swallowed per task, so one
            // bad task does not stop the rest. buttonLabel is stored as "buttonText".
            try {
                LocalCache.put(
                    "wellness_task_detail_${task.id}",
                    JSONObject()
                        .put("taskId", task.id)
                        .put("title", task.title)
                        .put("description", task.description)
                        .put("tag", task.tag)
                        .put("moonPoints", task.moonPoints)
                        .put("buttonText", task.buttonLabel)
                        .toString()
                )
            } catch (_: Exception) {
            }
        }
    }

    private fun parseWellnessByDateJson(byDate: JSONObject): Map<String, Set<String>> {
        val result = mutableMapOf<String, Set<String>>()
        val keys = byDate.keys()
        while (keys.hasNext()) {
            val dateKey = keys.next()
            val arr = byDate.optJSONArray(dateKey) ?: continue
            // Dates with empty arrays or only empty ids are dropped, so a present key always maps
            // to a non-empty set.
            if (arr.length() <= 0) continue
            val ids = buildSet {
                for (i in 0 until arr.length()) {
                    arr.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
            if (ids.isNotEmpty()) result[dateKey] = ids
        }
        return result
    }

    private fun monthMapFromByDate(
        byDate: Map<String, Set<String>>,
        year: Int,
        month: Int
    ): Map<Int, Set<String>> =
        byDate.mapNotNull { (dateStr, taskIds) ->
            val parts = dateStr.split("-")
            // Keys must be three numeric parts separated by "-". Leading zeros parse, so "05"
            // becomes 5. Entries from any other year or month are discarded.
            if (parts.size != 3) return@mapNotNull null
            val y = parts[0].toIntOrNull() ?: return@mapNotNull null
            val m = parts[1].toIntOrNull() ?: return@mapNotNull null
            val d = parts[2].toIntOrNull() ?: return@mapNotNull null
            if (y != year || m != month) return@mapNotNull null
            d to taskIds
        }.toMap()

    fun parseWellnessMonthCache(year: Int, month: Int): Map<Int, Set<String>> {
        val raw = LocalCache.get(wellnessMonthCacheKey(year, month)) ?: return emptyMap()
        // Malformed JSON yields an empty map, the same as when nothing is cached.
        return try {
            val byDate = JSONObject(raw).optJSONObject("byDate") ?: return emptyMap()
            monthMapFromByDate(parseWellnessByDateJson(byDate), year, month)
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** 本月、上月优先用内存数据，否则读缓存 */
    private fun monthDataFor(date: LocalDate, today: LocalDate): Map<Int, Set<String>> {
        val prevMonth = today.minusMonths(1)
        return when {
            // In-memory data for the current month is used only when AppState's year and month
            // match today and the data is non-empty. Otherwise the cache is read.
            date.year == today.year && date.monthValue == today.monthValue &&
                AppState.wellnessDataYear == today.year &&
                AppState.wellnessDataMonth == today.monthValue &&
                AppState.wellnessMonthData.isNotEmpty() -> AppState.wellnessMonthData
            // The previous month's in-memory data is used whenever it is non-empty, with no check
            // on AppState's recorded month.
            date.year == prevMonth.year && date.monthValue == prevMonth.monthValue &&
                AppState.wellnessPrevMonthData.isNotEmpty() -> AppState.wellnessPrevMonthData
            else -> parseWellnessMonthCache(date.year, date.monthValue)
        }
    }

    private fun taskIdsForDate(date: LocalDate, today: LocalDate): Set<String> {
        if (date == today) {
            // For today, the in-memory ids win even when empty. The day cache is used next if
            // non-empty, and after that the month data.
            if (AppState.wellnessCompletedForDate == date.toString()) {
                return AppState.wellnessCompletedTaskIds
            }
            parseTodayCompletedIds(date).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // A day with no entry returns an empty set, never null.
        return monthDataFor(date, today)[date.dayOfMonth].orEmpty()
    }

}
