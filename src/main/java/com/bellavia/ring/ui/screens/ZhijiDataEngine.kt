/*
 * Turns ring health rows, cached JSON and backend responses into what a period dashboard shows:
 * metric cards with sparklines, a wellness task review, a recent wellness log and a five-organ
 * radar. Every public builder takes a ZhijiPeriod and derives calendar windows from today, with
 * Monday-start weeks. The suspend loaders write JSON into LocalCache and fields on AppState. The
 * synchronous builders read those same keys and fields, so they only see data after a load has run
 * or a cached copy exists. Wellness figures come from server summaries and from local per-day task
 * ids, and the two are merged.
 */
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
import org.json.JSONArray
import com.bellavia.ring.data.network.BackendApiClient
import java.time.YearMonth
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import com.bellavia.ring.ui.theme.ZhijiTrendDown
import com.bellavia.ring.ui.theme.ZhijiTrendUp
import java.time.ZoneId
import com.bellavia.ring.data.local.aggregateSleepNightFromRows
import com.bellavia.ring.data.local.formatSleepDurationMs
import com.bellavia.ring.data.local.mainNightAnchorMsForDate
import com.bellavia.ring.data.local.mainNightBroadWindowMs
import com.bellavia.ring.data.local.mainNightSleepBoundsFromRows
import java.util.Locale

/**
 * Holds no mutable state of its own besides the Gson instance; everything shared lives in AppState
 * and LocalCache, so the order in which loaders and builders are called decides what the builders
 * see.
 */
object ZhijiDataEngine {

    /**
     * Converts the untyped resp.data of backend responses back into a JSON string so org.json can
     * parse it; every network path in this object goes through this round trip.
     */
    private val gson = Gson()

    /**
     * The three tier tags; normalizeWellnessTag maps any tag containing one of them onto it, and
     * the light, daily and deep counters only count these values.
     */
    private val wellnessTags = setOf("轻养", "日养", "深养")

    /**
     * Status texts per organ, ordered by tier: index 0 pairs with the first center in
     * shortStatusTierCenters (87.5), index 1 with 60.0, index 2 with 22.5. Keys must match the
     * normalized names in organList, or shortStatusFromAvgScore returns "--".
     */
    private val organShortStatusMap = mapOf(
        "肝" to listOf("疏达自如", "舒展偏弱", "气郁明显"),
        "心" to listOf("安神充足", "安神不足", "心神失养"),
        "脾" to listOf("运化有力", "运化偏弱", "运化不足"),
        "肺" to listOf("清肃尚可", "宣降偏弱", "肺气不畅"),
        "肾" to listOf("蓄养充足", "蓄养偏弱", "肾气亏虚")
    )

    /**
     * Fixed radar order; buildOrganData returns exactly these five organs in this order and fills
     * gaps with placeholders.
     */
    private val organList = listOf("肝", "心", "脾", "肺", "肾")

    /**
     * Tier centers on a 0 to 100 scale, chosen by nearest distance. A score of 74 is 13.5 from
     * 87.5 and 14 from 60, so it falls in tier 0. The boundaries are the midpoints 73.75 and
     * 41.25.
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

    /**
     * Picks the card label from the icon key. The day view uses plain names and the week and month
     * views use averaged names; an unknown icon is shown as the key itself.
     */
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

    /**
     * Relabels finished metrics, so the label set inside each compute function is replaced here;
     * this is why every return in buildAllMetrics passes through it.
     */
    private fun applyPeriodMetricLabels(
        metrics: List<ZhijiMetric>,
        period: ZhijiPeriod
    ): List<ZhijiMetric> =
        metrics.map { it.copy(label = metricDisplayLabel(it.icon, period)) }

    /**
     * For WEEK on a Wednesday, the label runs from the Monday two days earlier to the Sunday four
     * days later, so it can include days that have not come yet.
     */
    fun periodDateLabel(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): String {
        val fmt = DateTimeFormatter.ofPattern("MM.dd")
        return when (period) {
            ZhijiPeriod.DAY -> today.format(fmt)
            ZhijiPeriod.WEEK -> {
                // previousOrSame keeps today when today is Monday, so the week is always Monday
                // through Sunday.
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val sunday = monday.plusDays(6)
                "${monday.format(fmt)} - ${sunday.format(fmt)}"
            }
            ZhijiPeriod.MONTH -> today.format(DateTimeFormatter.ofPattern("yyyy.MM"))
        }
    }

    /**
     * The single-character period name is used inside the comparison texts built by
     * organTrendText, parseHealthMetrics and the local compute functions.
     */
    fun periodLabel(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "日"
        ZhijiPeriod.WEEK -> "周"
        ZhijiPeriod.MONTH -> "月"
    }

    /**
     * DAY has 8 three-hour buckets matching periodXLabels, and WEEK has one bucket per day. MONTH
     * rounds the month length up to whole seven-day segments: 28 days give 4, and 30 days give 5
     * because 30 / 7 = 4.29 rounds up.
     */
    fun periodBucketCount(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Int = when (period) {
        ZhijiPeriod.DAY -> 8
        ZhijiPeriod.WEEK -> 7
        ZhijiPeriod.MONTH -> ceil(today.lengthOfMonth() / 7.0).toInt()
    }

    /**
     * DAY labels step by three hours to match the 8 buckets; WEEK labels run Monday to Sunday to
     * match the week sparklines.
     */
    fun periodXLabels(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): List<String> = when (period) {
        ZhijiPeriod.DAY -> listOf("0时", "3时", "6时", "9时", "12时", "15时", "18时", "21时")
        ZhijiPeriod.WEEK -> listOf("一", "二", "三", "四", "五", "六", "日")
        // Month labels are generated from the bucket count, so their number always equals the
        // number of month sparkline points.
        ZhijiPeriod.MONTH -> (0 until periodBucketCount(period, today)).map { "第${it + 1}周" }
    }

    /**
     * A null direction means no comparison is available, and it is drawn in the secondary text
     * color.
     */
    fun changeColor(up: Boolean?): Color = when (up) {
        true -> zhijiTrendUp
        false -> zhijiTrendDown
        null -> zhijiTextSecondary
    }

    /** 折线图：需有正值；非月视图至少需两个正值 */
    fun sparklineVisible(points: List<Float>, period: ZhijiPeriod): Boolean {
        // The sparkline builders mark empty buckets with 0, so only values above zero count as
        // data here.
        if (points.none { it > 0f }) return false
        // The month view may show a single positive point, because early in a month only its first
        // seven-day segment has data.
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
        // Epoch millisecond window [start, end) of the current period in the system zone; the
        // sparkline builders and the timestamp-filtered metrics share it.
        val days = periodDays(period)
        // Sleep, steps and blood oxygen are computed before the branch because both branches need
        // them.
        val sleep = computeSleepMetric(period, days, historical)
        val steps = computeStepsMetric(period, days, historical)
        val spo2 = computeSpO2Metric(period, days, historical)
        // With server metrics, their order and their other cards are kept, but cards whose icon
        // key is sleep, steps or blood are replaced by the local versions.
        if (apiMetrics != null) {
            val mapped = apiMetrics.map { m ->
                when (m.icon) {
                    "sleep" -> sleep
                    "steps" -> steps
                    "blood" -> spo2
                    else -> m
                }
            }
            // Appending only when no blood card exists keeps the local SpO2 card from appearing
            // twice.
            if (mapped.any { it.icon == "blood" }) {
                return applyPeriodMetricLabels(mapped, period)
            }
            return applyPeriodMetricLabels(mapped + spo2, period)
        }
        // Without server metrics, all seven cards are built locally in this fixed order.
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

    /**
     * Key for one month's raw wellness task JSON. The month is not zero-padded, so the key differs
     * in form from the yyyy-MM-dd strings inside the JSON.
     */
    fun wellnessMonthCacheKey(year: Int, month: Int) = "wellness_month_${year}_${month}"

    /** 按任务 id 缓存任务详情 */
    fun persistWellnessTaskDetails(tasks: List<WellnessTask>) {
        // Each task is stored under its id using the server field names (taskId, buttonText), the
        // same shape that resolveTaskMeta and the syndrome cache parser read. A failed put skips
        // only that task.
        for (task in tasks) {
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

    /**
     * Turns a byDate object mapping date strings to arrays of task ids into a map. Dates whose
     * array is missing, empty or holds only empty strings are dropped, and duplicate ids within
     * one day collapse into one set entry.
     */
    private fun parseWellnessByDateJson(byDate: JSONObject): Map<String, Set<String>> {
        val result = mutableMapOf<String, Set<String>>()
        val keys = byDate.keys()
        while (keys.hasNext()) {
            val dateKey = keys.next()
            // optJSONArray gives null when the value is absent or not an array, and that date is
            // skipped.
            val arr = byDate.optJSONArray(dateKey) ?: continue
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

    /**
     * Keeps only keys that split into three integer parts matching the given year and month, keyed
     * by day of month. Leading zeros are accepted because toIntOrNull parses "07" as 7; keys with
     * the wrong month or a non-numeric part are skipped.
     */
    private fun monthMapFromByDate(
        byDate: Map<String, Set<String>>,
        year: Int,
        month: Int
    ): Map<Int, Set<String>> =
        byDate.mapNotNull { (dateStr, taskIds) ->
            val parts = dateStr.split("-")
            if (parts.size != 3) return@mapNotNull null
            val y = parts[0].toIntOrNull() ?: return@mapNotNull null
            val m = parts[1].toIntOrNull() ?: return@mapNotNull null
            val d = parts[2].toIntOrNull() ?: return@mapNotNull null
            if (y != year || m != month) return@mapNotNull null
            // If two keys land on the same day number, toMap keeps the later one.
            d to taskIds
        }.toMap()

    /**
     * Reads the month blob that hydrateWellnessCheckinData caches. A missing key, a missing byDate
     * or malformed JSON all yield an empty map instead of an error.
     */
    fun parseWellnessMonthCache(year: Int, month: Int): Map<Int, Set<String>> {
        val raw = LocalCache.get(wellnessMonthCacheKey(year, month)) ?: return emptyMap()
        return try {
            val byDate = JSONObject(raw).optJSONObject("byDate") ?: return emptyMap()
            monthMapFromByDate(parseWellnessByDateJson(byDate), year, month)
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** 本月、上月优先用内存数据，否则读缓存 */
    private fun monthDataFor(date: LocalDate, today: LocalDate): Map<Int, Set<String>> {
        // The current month comes from memory only when AppState's year and month stamp matches
        // today's month and the map is non-empty. The previous month comes from memory when that
        // map is non-empty. Any other month, or an empty in-memory map, falls back to the
        // persisted cache.
        val prevMonth = today.minusMonths(1)
        return when {
            date.year == today.year && date.monthValue == today.monthValue &&
                AppState.wellnessDataYear == today.year &&
                AppState.wellnessDataMonth == today.monthValue &&
                AppState.wellnessMonthData.isNotEmpty() -> AppState.wellnessMonthData
            date.year == prevMonth.year && date.monthValue == prevMonth.monthValue &&
                AppState.wellnessPrevMonthData.isNotEmpty() -> AppState.wellnessPrevMonthData
            else -> parseWellnessMonthCache(date.year, date.monthValue)
        }
    }

    private fun taskIdsForDate(date: LocalDate, today: LocalDate): Set<String> {
        // For today, the in-memory completed set wins only when its date stamp equals today's ISO
        // date, even if that set is empty. Otherwise a non-empty result from
        // parseTodayCompletedIds is used. Failing both, today falls through to the month map like
        // any other day.
        if (date == today) {
            if (AppState.wellnessCompletedForDate == date.toString()) {
                return AppState.wellnessCompletedTaskIds
            }
            parseTodayCompletedIds(date).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // orEmpty makes days without records contribute nothing to counts or log entries.
        return monthDataFor(date, today)[date.dayOfMonth].orEmpty()
    }

    /**
     * Resolves a task id to a title and tag pair from three sources in order: the per-task detail
     * cache, the in-memory syndrome task list, and then the cached task list of the syndrome
     * derived from the id. Returns null only when none of them has the id.
     */
    private fun resolveTaskMeta(taskId: String): Pair<String, String>? {
        LocalCache.get("wellness_task_detail_$taskId")?.let { raw ->
            try {
                val o = JSONObject(raw)
                // The title defaults to the id when the field is absent. The cached detail is
                // accepted if either title or tag is non-empty; when both are empty, the lookup
                // moves on to the next source.
                val title = o.optString("title", taskId)
                val tag = o.optString("tag", "")
                if (title.isNotEmpty()) return title to tag
                if (tag.isNotEmpty()) return title to tag
            } catch (_: Exception) {}
        }
        AppState.wellnessSyndromeTasks.firstOrNull { it.id == taskId }?.let {
            return it.title to it.tag
        }
        // Ids of the form prefix_number let the syndrome-level cache be used even when no detail
        // entry was ever stored for this id.
        syndromeFromTaskId(taskId)?.let { syn ->
            LocalCache.get("wellness_syndrome_tasks_$syn")?.let { raw ->
                try {
                    val tasks = JSONObject(raw).optJSONArray("tasks")
                    if (tasks != null) {
                        for (i in 0 until tasks.length()) {
                            val o = tasks.getJSONObject(i)
                            if (o.optString("taskId") == taskId) {
                                return o.optString("title", taskId) to o.optString("tag", "")
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
        }
        return null
    }

    private fun syndromeFromTaskId(taskId: String): String? {
        // Splits on the last underscore and requires an integer suffix. "abc_12" gives "abc",
        // while "abc_x", "_12" and "abc" give null; idx <= 0 rejects both ids with no underscore
        // and ids that start with one.
        val idx = taskId.lastIndexOf('_')
        if (idx <= 0) return null
        val suffix = taskId.substring(idx + 1)
        if (suffix.toIntOrNull() == null) return null
        return taskId.substring(0, idx)
    }

    /** 将包含「轻养/日养/深养」的标签归一为对应的标准档位，其余原样返回（去除首尾空白）。 */
    private fun normalizeWellnessTag(raw: String): String {
        // The checks run in this order, so a tag containing several tier words resolves to the
        // first one matched.
        val t = raw.trim()
        if (t.contains("轻养")) return "轻养"
        if (t.contains("日养")) return "日养"
        if (t.contains("深养")) return "深养"
        return t
    }

    private fun resolveTaskTag(taskId: String, fallbackTag: String = ""): String {
        // Prefers a recognized tier from the caller's tag, then one from task metadata. If neither
        // is a tier, returns the caller's trimmed tag, or the metadata tag when that is empty. The
        // metadata step reads LocalCache through resolveTaskMeta.
        val fromEntry = normalizeWellnessTag(fallbackTag)
        if (fromEntry in wellnessTags) return fromEntry
        val fromMeta = normalizeWellnessTag(resolveTaskMeta(taskId)?.second ?: "")
        if (fromMeta in wellnessTags) return fromMeta
        return fromEntry.ifEmpty { fromMeta }
    }

    /**
     * 按 label（M/d）倒推各桶的起始日期：最后一个桶落在今天或之前，
     * 前面的桶依次早于其后一个桶；任一 label 无法解析时返回 null。
     */
    private fun resolveWellnessBucketStartDates(
        labels: JSONArray,
        today: LocalDate,
    ): List<LocalDate>? {
        // All labels are parsed first; a single unparseable label makes the whole function return
        // null through the non-local return inside buildList.
        val monthDays = buildList {
            for (i in 0 until labels.length()) {
                add(parseWellnessBucketLabel(labels.optString(i)) ?: return null)
            }
        }
        if (monthDays.isEmpty()) return null

        // Labels carry no year, so years are inferred backward from today. The last label is
        // placed in the current year, or in the previous year if that date would be after today.
        val (lastMonth, lastDay) = monthDays.last()
        val anchor = LocalDate.of(today.year, lastMonth, lastDay)
        val resolved = mutableListOf(
            if (anchor.isAfter(today)) LocalDate.of(today.year - 1, lastMonth, lastDay) else anchor,
        )
        // Walks backward through the labels. Each earlier label takes the year of the date
        // resolved after it, and drops back one year unless it is strictly earlier. With labels
        // 12/29 and 1/5 in January, 1/5 stays in this year, and 12/29 moves to last year because
        // in this year it would not come before 1/5.
        for (i in monthDays.size - 2 downTo 0) {
            val (month, day) = monthDays[i]
            var date = LocalDate.of(resolved.first().year, month, day)
            if (!date.isBefore(resolved.first())) {
                date = LocalDate.of(resolved.first().year - 1, month, day)
            }
            // Inserting at the front keeps the result in label order, so index i matches bucket i.
            resolved.add(0, date)
        }
        return resolved
    }

    private fun parseWellnessBucketLabel(label: String): Pair<Int, Int>? {
        // Accepts "M/d" with numeric parts only. The range check is 1..12 and 1..31, whatever the
        // month's length.
        val parts = label.trim().split("/")
        if (parts.size != 2) return null
        val month = parts[0].toIntOrNull() ?: return null
        val day = parts[1].toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null
        return month to day
    }

    private fun parseWellnessBucketDate(raw: String): LocalDate? {
        // Expects ISO yyyy-MM-dd; empty or unparseable text gives null.
        if (raw.isEmpty()) return null
        return runCatching { LocalDate.parse(raw) }.getOrNull()
    }

    private fun parseWellnessBuckets(
        arr: JSONArray,
        granularity: String = "week",
        bucketLabels: JSONArray? = null,
        today: LocalDate = LocalDate.now(),
    ): List<WellnessBucket> {
        // Builds buckets from the server array. When bucketLabels is absent, each bucket's own
        // label field is used for year inference.
        val labelsForResolution = bucketLabels ?: JSONArray().also { labels ->
            for (i in 0 until arr.length()) {
                labels.put(arr.getJSONObject(i).optString("label"))
            }
        }
        // Null when any label fails to parse; then a bucket without an explicit startDate gets
        // null start and end dates.
        val resolvedStarts = resolveWellnessBucketStartDates(labelsForResolution, today)
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val entriesArr = o.optJSONArray("entries") ?: JSONArray()
                val entries = buildList {
                    for (j in 0 until entriesArr.length()) {
                        val e = entriesArr.getJSONObject(j)
                        val taskId = e.optString("taskId")
                        // Empty ids and daily_checkin entries are dropped, so check-ins never
                        // count toward any wellness total built from entries.
                        if (taskId.isEmpty() || taskId == "daily_checkin") continue
                        add(
                            WellnessLogEntry(
                                taskId = taskId,
                                title = e.optString("title", taskId),
                                tag = e.optString("tag", ""),
                                date = parseWellnessBucketDate(e.optString("date")),
                            ),
                        )
                    }
                }
                // An explicit startDate wins; otherwise the date inferred from the labels at the
                // same index is used.
                val startDate = parseWellnessBucketDate(o.optString("startDate"))
                    ?: resolvedStarts?.getOrNull(i)
                val rawEnd = parseWellnessBucketDate(o.optString("endDate"))
                // When no endDate is given, a day bucket ends on its start. A week bucket ends the
                // day before the next bucket's start, or six days after its own start if it is the
                // last. For a bucket starting on a Monday, followed by one starting the next
                // Monday, the end is the Sunday between them.
                val endDate = rawEnd ?: startDate?.let { start ->
                    val exclusiveEnd = when (granularity) {
                        "day" -> start
                        else -> {
                            val next = resolvedStarts?.getOrNull(i + 1)
                            if (next != null) next.minusDays(1) else start.plusDays(6)
                        }
                    }
                    // The end is capped at today but never before the start, which also holds when
                    // the start itself lies after today.
                    exclusiveEnd.coerceAtMost(today).coerceAtLeast(start)
                }
                add(
                    WellnessBucket(
                        label = o.optString("label"),
                        startDate = startDate,
                        endDate = endDate,
                        lightCount = o.optInt("lightCount"),
                        dailyCount = o.optInt("dailyCount"),
                        deepCount = o.optInt("deepCount"),
                        total = o.optInt("total"),
                        entries = entries,
                    ),
                )
            }
        }
    }

    /**
     * Undated entries never count as in range; both ends of the range are inclusive.
     */
    private fun wellnessEntryInRange(
        entry: WellnessLogEntry,
        start: LocalDate,
        end: LocalDate,
    ): Boolean {
        val d = entry.date ?: return false
        return !d.isBefore(start) && !d.isAfter(end)
    }

    /**
     * With both bucket dates known, the closed intervals overlap unless the bucket ends before the
     * range or starts after it. Otherwise the check falls back to whether any dated entry lies in
     * the range, so a bucket with no dates and no dated entries never overlaps.
     */
    private fun bucketOverlapsRange(
        bucket: WellnessBucket,
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
    ): Boolean {
        val bs = bucket.startDate
        val be = bucket.endDate
        if (bs != null && be != null) {
            return !be.isBefore(rangeStart) && !bs.isAfter(rangeEnd)
        }
        return bucket.entries.any { wellnessEntryInRange(it, rangeStart, rangeEnd) }
    }

    private fun bucketCoversDate(bucket: WellnessBucket, date: LocalDate): Boolean =
        bucketOverlapsRange(bucket, date, date)

    /**
     * Flattens all buckets, so each entry is judged by its own date even when its bucket spans
     * beyond the range.
     */
    private fun wellnessEntriesInDateRange(
        buckets: List<WellnessBucket>,
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
    ): List<WellnessLogEntry> =
        buckets.flatMap { it.entries }.filter { wellnessEntryInRange(it, rangeStart, rangeEnd) }

    /** 返回（当前周期的桶, 上一周期的桶）。 */
    private fun selectWellnessBucketsForPeriod(
        buckets: List<WellnessBucket>,
        period: ZhijiPeriod,
        today: LocalDate,
    ): Pair<List<WellnessBucket>, List<WellnessBucket>> {
        // Empty input returns two empty lists. DAY uses buckets covering today and yesterday, WEEK
        // the current and previous Monday-based weeks, and MONTH month-to-date plus the full
        // previous month. When nothing matches, the current side falls back to the last bucket.
        // The previous side falls back to the second-to-last bucket for DAY and WEEK, and has no
        // fallback for MONTH.
        if (buckets.isEmpty()) return emptyList<WellnessBucket>() to emptyList<WellnessBucket>()
        return when (period) {
            ZhijiPeriod.DAY -> {
                val todayBuckets = buckets.filter { bucketCoversDate(it, today) }
                    .ifEmpty { listOfNotNull(buckets.lastOrNull()) }
                val yesterday = today.minusDays(1)
                val previousBuckets = buckets.filter { bucketCoversDate(it, yesterday) }
                    .ifEmpty {
                        // This fallback treats list order as time order: the last bucket is the
                        // newest and the one before it stands for the previous period.
                        if (buckets.size >= 2) listOf(buckets[buckets.size - 2])
                        else emptyList()
                    }
                todayBuckets to previousBuckets
            }
            ZhijiPeriod.WEEK -> {
                val currentWeekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val currentWeekEnd = currentWeekStart.plusDays(6)
                val currentBuckets = buckets.filter {
                    bucketOverlapsRange(it, currentWeekStart, currentWeekEnd)
                }.ifEmpty { listOfNotNull(buckets.lastOrNull()) }
                val previousWeekStart = currentWeekStart.minusWeeks(1)
                val previousWeekEnd = previousWeekStart.plusDays(6)
                val previousBuckets = buckets.filter {
                    bucketOverlapsRange(it, previousWeekStart, previousWeekEnd)
                }
                    .ifEmpty {
                        if (buckets.size >= 2) listOf(buckets[buckets.size - 2])
                        else emptyList()
                    }
                currentBuckets to previousBuckets
            }
            ZhijiPeriod.MONTH -> {
                val currentBuckets = buckets.filter {
                    bucketOverlapsRange(it, today.withDayOfMonth(1), today)
                }.ifEmpty { listOfNotNull(buckets.lastOrNull()) }
                val previousMonth = today.minusMonths(1)
                val previousBuckets = buckets.filter {
                    bucketOverlapsRange(
                        it,
                        previousMonth.withDayOfMonth(1),
                        previousMonth.withDayOfMonth(previousMonth.lengthOfMonth()),
                    )
                }
                currentBuckets to previousBuckets
            }
        }
    }

    private fun wellnessTagForEntry(entry: WellnessLogEntry): String {
        // The entry's own tag is used when it is a tier; only otherwise is task metadata consulted
        // through resolveTaskTag.
        val normalized = normalizeWellnessTag(entry.tag)
        if (normalized in wellnessTags) return normalized
        return resolveTaskTag(entry.taskId, entry.tag)
    }

    // ── Wellness 计算 ─────────────────────────────────────────────────────────────

    private fun aggregateWellnessEntries(entries: List<WellnessLogEntry>): WellnessReviewData {
        // Counts entries per tier and per task, one per entry, so the same task logged on two
        // dates adds 2. The top three are sorted by count descending, and because the sort is
        // stable, ties keep the order in which tasks first appeared. prevTotal is always 0 here,
        // and callers fill it in.
        val taskCount = mutableMapOf<String, Int>()
        val taskTitle = mutableMapOf<String, String>()
        val taskTag = mutableMapOf<String, String>()
        var smallCnt = 0
        var dailyCnt = 0
        var deepCnt = 0
        entries.forEach { e ->
            val tag = wellnessTagForEntry(e)
            // An entry whose tag is not a tier still adds to total but to no tier count.
            when (tag) { "轻养" -> smallCnt++; "日养" -> dailyCnt++; "深养" -> deepCnt++ }
            taskCount[e.taskId] = (taskCount[e.taskId] ?: 0) + 1
            // Cached metadata titles win over the entry title; for repeated tasks, the last
            // entry's values are kept.
            taskTitle[e.taskId] = resolveTaskMeta(e.taskId)?.first ?: e.title
            taskTag[e.taskId] = tag
        }
        val top3 = taskCount.entries.sortedByDescending { it.value }.take(3).map {
            Triple(taskTitle[it.key] ?: it.key, taskTag[it.key] ?: "", it.value)
        }
        val total = entries.size
        return WellnessReviewData(smallCnt, dailyCnt, deepCnt, total, 0, top3, wellnessMotivation(total))
    }

    /**
     * Collects task ids from both top3 and the bucket entries so their metadata can be prefetched;
     * empty ids are skipped.
     */
    private fun wellnessTaskIdsFromSummaryJson(json: JSONObject): Set<String> {
        val ids = mutableSetOf<String>()
        json.optJSONArray("top3")?.let { arr ->
            for (idx in 0 until arr.length()) {
                arr.getJSONObject(idx).optString("taskId").takeIf { it.isNotEmpty() }?.let(ids::add)
            }
        }
        json.optJSONArray("buckets")?.let { buckets ->
            for (i in 0 until buckets.length()) {
                buckets.getJSONObject(i).optJSONArray("entries")?.let { entries ->
                    for (j in 0 until entries.length()) {
                        entries.getJSONObject(j).optString("taskId").takeIf { it.isNotEmpty() }?.let(ids::add)
                    }
                }
            }
        }
        return ids
    }

    private suspend fun prefetchSyndromeTaskCaches(token: String?, taskIds: Set<String>) {
        // For each syndrome prefix derived from the ids, the task list is fetched only when some
        // id lacks metadata or the syndrome cache key is absent. On success, both the syndrome
        // cache and the per-task detail cache are written. Network and parse failures are
        // swallowed one syndrome at a time.
        val syndromes = taskIds.mapNotNull(::syndromeFromTaskId).distinct()
        syndromes.forEach { s ->
            val needsFor = taskIds.filter { it.startsWith("${s}_") }
            val hasCache = needsFor.all { resolveTaskMeta(it) != null } && LocalCache.get("wellness_syndrome_tasks_$s") != null
            if (hasCache) return@forEach
            try {
                val resp = BackendApiClient.get(
                    "/api/wellness/syndrome-tasks",
                    mapOf("syndrome" to s),
                    token
                )
                if (resp.code == 0 && resp.data != null) {
                    val dataJson = gson.toJson(resp.data)
                    LocalCache.put("wellness_syndrome_tasks_$s", dataJson)
                    val arr = JSONObject(dataJson).optJSONArray("tasks") ?: return@forEach
                    val tasks = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        WellnessTask(
                            o.optString("taskId"),
                            o.optString("title"),
                            o.optString("description"),
                            o.optString("tag"),
                            o.optInt("moonPoints", 2),
                            o.optString("buttonText")
                        )
                    }
                    persistWellnessTaskDetails(tasks)
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun enrichTop3(
        top3: List<Triple<String, String, Int>>,
        taskIds: List<String>
    ): List<Triple<String, String, Int>> {
        // top3 and taskIds are parallel lists by index. Rows that already have a tag are kept. For
        // rows without one, metadata replaces both title and tag, and the tag stays empty when no
        // metadata is found.
        if (top3.isEmpty()) return top3
        return top3.mapIndexed { i, (name, tag, count) ->
            val tid = taskIds.getOrNull(i)
            if (tag.isNotEmpty()) Triple(name, tag, count)
            else {
                val meta = tid?.let { resolveTaskMeta(it) }
                Triple(meta?.first ?: name, meta?.second.orEmpty(), count)
            }
        }
    }

    /**
     * Days from the start of the current period through today, inclusive, so future days of the
     * week or month are left out; DAY is just today.
     */
    private fun datesForCurrentPeriod(period: ZhijiPeriod, today: LocalDate): List<LocalDate> {
        val dates = mutableListOf<LocalDate>()
        when (period) {
            ZhijiPeriod.DAY -> dates.add(today)
            ZhijiPeriod.WEEK -> {
                var d = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                while (!d.isAfter(today)) { dates.add(d); d = d.plusDays(1) }
            }
            ZhijiPeriod.MONTH -> {
                var d = today.withDayOfMonth(1)
                while (!d.isAfter(today)) { dates.add(d); d = d.plusDays(1) }
            }
        }
        return dates
    }

    /**
     * DAY gives yesterday. WEEK gives the seven days 7 to 13 days before today, newest first: a
     * rolling window, not the previous Monday-to-Sunday week. MONTH gives every day of the
     * previous calendar month.
     */
    private fun datesForPrevPeriod(period: ZhijiPeriod, today: LocalDate): List<LocalDate> {
        val dates = mutableListOf<LocalDate>()
        when (period) {
            ZhijiPeriod.DAY -> dates.add(today.minusDays(1))
            ZhijiPeriod.WEEK -> { for (i in 0 until 7) dates.add(today.minusDays(7L + i)) }
            ZhijiPeriod.MONTH -> {
                val prevMonth = YearMonth.from(today.minusMonths(1))
                val first = prevMonth.atDay(1)
                val last = prevMonth.atEndOfMonth()
                var d = first
                while (!d.isAfter(last)) { dates.add(d); d = d.plusDays(1) }
            }
        }
        return dates
    }

    /**
     * Thresholds are checked from the top: 0, then above 25, then above 15, else the default text.
     * A total of 16 or 25 picks the middle message, and 26 picks the highest.
     */
    private fun wellnessMotivation(total: Int): String = when {
        total == 0 -> "本期还没有养护记录，从今天开始也不晚。"
        total > 25 -> "你在认真照顾自己，每一次坚持都有意义。"
        total > 15 -> "这周你没有追求很多，但已经在稳定照顾自己了。"
        else -> "慢慢来，每一次完成都是对自己的温柔。"
    }

    private fun computeWellnessReviewFromLocal(
        period: ZhijiPeriod,
        today: LocalDate = LocalDate.now()
    ): WellnessReviewData {
        // Builds the local review from per-day completed task ids. Each day an id appears adds one
        // to its count, so a count is the number of days a task was done. daily_checkin is
        // excluded for both periods.
        val currentTaskCount = mutableMapOf<String, Int>()
        datesForCurrentPeriod(period, today).forEach { d ->
            taskIdsForDate(d, today).forEach { id ->
                if (id != "daily_checkin") {
                    currentTaskCount[id] = (currentTaskCount[id] ?: 0) + 1
                }
            }
        }

        val prevTaskCount = mutableMapOf<String, Int>()
        datesForPrevPeriod(period, today).forEach { d ->
            taskIdsForDate(d, today).forEach { id ->
                if (id != "daily_checkin") {
                    prevTaskCount[id] = (prevTaskCount[id] ?: 0) + 1
                }
            }
        }

        val taskTitles = mutableMapOf<String, String>()
        val taskTags = mutableMapOf<String, String>()
        var smallCnt = 0
        var dailyCnt = 0
        var deepCnt = 0
        currentTaskCount.forEach { (id, count) ->
            val meta = resolveTaskMeta(id)
            val title = meta?.first ?: id
            // The metadata tag is passed as the fallback, and resolveTaskTag may look the same
            // metadata up again when that tag is not a tier.
            val fallbackTag = meta?.second.orEmpty()
            val tag = resolveTaskTag(id, fallbackTag)
            taskTitles[id] = title
            taskTags[id] = tag
            when (tag) {
                "轻养" -> smallCnt += count
                "日养" -> dailyCnt += count
                "深养" -> deepCnt += count
            }
        }
        val top3 = currentTaskCount.entries.sortedByDescending { it.value }.take(3).map {
            Triple(taskTitles[it.key] ?: it.key, taskTags[it.key].orEmpty(), it.value)
        }

        // total and prevTotal sum every task count, including tasks whose tag is not a tier, so
        // the tier counts can sum to less than total.
        val total = currentTaskCount.values.sum()
        val prevTotal = prevTaskCount.values.sum()

        return WellnessReviewData(smallCnt, dailyCnt, deepCnt, total, prevTotal, top3, wellnessMotivation(total))
    }

    private fun mergeWellnessReview(api: WellnessReviewData, local: WellnessReviewData): WellnessReviewData {
        // The signal of each source is total plus prevTotal plus the sum of its tier counts.
        val apiTagSum = wellnessTagCountSum(api)
        val localTagSum = wellnessTagCountSum(local)
        val apiSignal = api.total + api.prevTotal + apiTagSum
        val localSignal = local.total + local.prevTotal + localTagSum
        // Local wins when its signal is larger, when the API total is 0 but local has entries, or
        // when the API has a total but no tier counts while local has some; ties go to the API.
        // For example, API total 10, prev 8 and tiers 0 give 18, against local 6, 4 and 6 giving
        // 16. The first rule fails, but the third picks local.
        val preferApi = when {
            localSignal > apiSignal -> false
            api.total == 0 && local.total > 0 -> false
            api.total > 0 && apiTagSum == 0 && localTagSum > 0 -> false
            else -> true
        }
        val primary = if (preferApi) api else local
        val fallback = if (preferApi) local else api
        // Totals take the larger value from the two sources; in the example above the merged total
        // is 10 and prevTotal 8, with tier counts from local.
        val mergedTotal = maxOf(api.total, local.total)
        val mergedPrevTotal = maxOf(api.prevTotal, local.prevTotal)

        // A zero count in the primary is treated as missing and replaced by the fallback's, one
        // tier at a time, so tiers may mix sources.
        fun pickTagCount(primaryCount: Int, fallbackCount: Int): Int =
            if (primaryCount > 0) primaryCount else fallbackCount

        val mergedSmall = pickTagCount(primary.lightCount, fallback.lightCount)
        val mergedDaily = pickTagCount(primary.dailyCount, fallback.dailyCount)
        val mergedDeep = pickTagCount(primary.deepCount, fallback.deepCount)
        val mergedTop3 = if (primary.top3.isNotEmpty()) primary.top3 else fallback.top3

        // copy is called with positional arguments, so their order must match the data class
        // parameters; the motivation text follows the merged total.
        return primary.copy(
            mergedSmall,
            mergedDaily,
            mergedDeep,
            mergedTotal,
            mergedPrevTotal,
            mergedTop3,
            wellnessMotivation(mergedTotal)
        )
    }

    fun buildWellnessReview(
        period: ZhijiPeriod,
        today: LocalDate,
        apiWellness: WellnessReviewData?,
    ): WellnessReviewData {
        // The local review is always computed first, reading AppState and LocalCache. A null API
        // result returns it directly.
        val local = computeWellnessReviewFromLocal(period, today)
        if (apiWellness == null) return local
        // API 返回空数据时回退本地
        if (apiWellness.total == 0 && apiWellness.prevTotal == 0) {
            // An API result with zero current and previous totals is replaced by local only when
            // local has some count; otherwise the empty API value is returned.
            return if (local.total > 0 || local.prevTotal > 0) local else apiWellness
        }
        return mergeWellnessReview(apiWellness, local)
    }

    suspend fun hydrateWellnessCheckinData(token: String?, today: LocalDate = LocalDate.now()) {
        // Loads wellness state in stages. Cached months go into AppState, and the cached syndrome
        // task list is loaded. Then, only with a non-blank token, it fetches syndrome tasks, each
        // month's completions and today's completions. Each network step fails on its own and
        // leaves earlier values in place.
        AppState.restoreTcmFromCache()
        // linkedSetOf removes duplicate months and keeps insertion order, so the current month is
        // handled first in both loops.
        val monthsToLoad = linkedSetOf(
            YearMonth.from(today),
            YearMonth.from(today.minusMonths(1)),
            YearMonth.from(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))),
        )
        val currentYm = YearMonth.from(today)
        val prevYm = YearMonth.from(today.minusMonths(1))

        for (ym in monthsToLoad) {
            val data = parseWellnessMonthCache(ym.year, ym.monthValue)
            // Only the current and previous months are stored in AppState; any other month in the
            // set is only cached.
            when (ym) {
                // The year and month stamp set here is what monthDataFor checks before trusting
                // wellnessMonthData.
                currentYm -> {
                    AppState.wellnessMonthData = data
                    AppState.wellnessDataYear = ym.year
                    AppState.wellnessDataMonth = ym.monthValue
                }
                prevYm -> {
                    AppState.wellnessPrevMonthData = data
                }
            }
        }

        // 从缓存加载推荐微习惯
        val syndrome = AppState.resolveWellnessActiveSyndrome()
        if (syndrome != null) {
            val cacheKey = "wellness_syndrome_tasks_$syndrome"
            val cached = com.bellavia.ring.data.LocalCache.get(cacheKey)
            if (cached != null) {
                try {
                    val arr = org.json.JSONObject(cached).optJSONArray("tasks")
                    if (arr != null && arr.length() > 0) {
                        val tasks = mutableListOf<WellnessTask>()
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            tasks.add(WellnessTask(
                                obj.optString("taskId"), obj.optString("title"),
                                obj.optString("description"), obj.optString("tag"),
                                obj.optInt("moonPoints", 2), obj.optString("buttonText"),
                            ))
                        }
                        AppState.wellnessSyndromeTasks = tasks
                        AppState.wellnessSyndromeTasksFor = syndrome
                        persistWellnessTaskDetails(tasks)
                    }
                } catch (_: Exception) {}
            }
        }

        // Everything below needs a session; without a token only cached data stays in AppState.
        if (token.isNullOrBlank()) return

        // 拉取证型推荐微习惯
        if (syndrome != null && (AppState.wellnessSyndromeTasks.isEmpty() || AppState.wellnessSyndromeTasksFor != syndrome)) {
            try {
                val resp = BackendApiClient.get(
                    "/api/wellness/syndrome-tasks",
                    mapOf("syndrome" to syndrome),
                    token
                )
                if (resp.code == 0 && resp.data != null) {
                    val arr = org.json.JSONObject(gson.toJson(resp.data)).optJSONArray("tasks")
                    if (arr != null && arr.length() > 0) {
                        val tasks = mutableListOf<WellnessTask>()
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            tasks.add(WellnessTask(
                                obj.optString("taskId"),
                                obj.optString("title"),
                                obj.optString("description"),
                                obj.optString("tag"),
                                obj.optInt("moonPoints", 2),
                                obj.optString("buttonText"),
                            ))
                        }
                        AppState.wellnessSyndromeTasks = tasks
                        AppState.wellnessSyndromeTasksFor = syndrome
                        persistWellnessTaskDetails(tasks)
                        val cacheKey2 = "wellness_syndrome_tasks_$syndrome"
                        // The syndrome cache is updated only when the response holds at least one
                        // task, so an empty server list keeps the old cache.
                        com.bellavia.ring.data.LocalCache.put(cacheKey2, gson.toJson(resp.data))
                    }
                }
            } catch (_: Exception) {}
        } else if (AppState.wellnessSyndromeTasks.isNotEmpty()) {
            persistWellnessTaskDetails(AppState.wellnessSyndromeTasks)
        }

        // Fetch tasks for each month
        for (ym in monthsToLoad) {
            try {
                // The month range is sent as zero-padded ISO dates from day 1 to lengthOfMonth;
                // February in a non-leap year ends on day 28.
                val startDate = "${ym.year}-${ym.monthValue.toString().padStart(2, '0')}-01"
                val endDate = "${ym.year}-${ym.monthValue.toString().padStart(2, '0')}-${ym.lengthOfMonth().toString().padStart(2, '0')}"
                val resp = BackendApiClient.get(
                    "/api/wellness/tasks",
                    mapOf("startDate" to startDate, "endDate" to endDate),
                    token
                )
                if (resp.code == 0 && resp.data != null) {
                    val json = org.json.JSONObject(gson.toJson(resp.data))
                    // A response without byDate skips this month without touching the cache or
                    // AppState.
                    val byDate = json.optJSONObject("byDate") ?: continue
                    val monthData = parseWellnessByDateJson(byDate)
                    val monthMap = monthMapFromByDate(monthData, ym.year, ym.monthValue)
                    // The whole response is cached rather than the parsed map, and
                    // parseWellnessMonthCache parses it again on each read.
                    com.bellavia.ring.data.LocalCache.put(wellnessMonthCacheKey(ym.year, ym.monthValue), json.toString())

                    if (ym == currentYm) {
                        AppState.wellnessMonthData = monthMap
                        AppState.wellnessDataYear = ym.year
                        AppState.wellnessDataMonth = ym.monthValue
                    } else if (ym == prevYm) {
                        AppState.wellnessPrevMonthData = monthMap
                    }
                }
            } catch (_: Exception) {
                // Keep cached data
            }
        }

        // Also fetch today's completions
        val todayStr = today.toString()
        // A separate one-day request refreshes today's completions and stamps them with today's
        // ISO date, the stamp that taskIdsForDate checks. The response is cached under a key that
        // carries that date.
        try {
            val resp2 = BackendApiClient.get(
                "/api/wellness/tasks",
                mapOf("startDate" to todayStr, "endDate" to todayStr),
                token
            )
            if (resp2.code == 0 && resp2.data != null) {
                val json2 = org.json.JSONObject(gson.toJson(resp2.data))
                val byDate = json2.optJSONObject("byDate")
                val taskIds = byDate?.optJSONArray(todayStr)
                val todaySet = mutableSetOf<String>()
                taskIds?.let {
                    for (i in 0 until it.length()) {
                        val id = it.optString(i)
                        if (id.isNotEmpty()) todaySet.add(id)
                    }
                }
                AppState.wellnessCompletedTaskIds = todaySet
                AppState.wellnessCompletedForDate = todayStr
                com.bellavia.ring.data.LocalCache.put("wellness_tasks_$todayStr", json2.toString())
                // Update today's entry in wellness month data
                if (todaySet.isNotEmpty()) {
                    val map = AppState.wellnessMonthData.toMutableMap()
                    map[today.dayOfMonth] = todaySet
                    AppState.wellnessMonthData = map
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Substring match, so any diagnosis containing either word counts as normal.
     */
    private fun isNormalOrganLabel(diag: String): Boolean =
        diag.contains("正常") || diag.contains("平和")

    // 空映射或全部评分不大于 0 时视为无效
    private fun validScoreMap(scores: Map<String, Float>?): Map<String, Float>? {
        // Null, empty or all non-positive scores give null, so callers can chain to another source
        // with the elvis operator.
        val m = scores ?: return null
        return if (m.isNotEmpty() && m.values.any { it > 0f }) m else null
    }

    private fun organMapScore(scores: Map<String, Float>?, organ: String): Float? {
        // Tries the bare organ name first, then the name with the system suffix.
        return scores?.get(organ)
            ?: scores?.get("${organ}系统")
    }

    private fun organMapDiag(diags: Map<String, String>?, organ: String): String {
        return diags?.get(organ)?.takeIf { it.isNotEmpty() }
            ?: diags?.get("${organ}系统")?.takeIf { it.isNotEmpty() }
            ?: ""
    }

    private fun normalizeOrganTrendName(name: String): String {
        // Strips a trailing system suffix; a name that is only the suffix is returned unchanged
        // rather than empty.
        val base = name.removeSuffix("系统")
        return base.ifEmpty { name }
    }

    /** 取与平均分最接近的档位中心，返回该脏腑对应档位的状态文案 */
    private fun shortStatusFromAvgScore(organ: String, avgScore100: Float): String {
        val labels = organShortStatusMap[organ] ?: return "--"
        // minByOrNull keeps the first index on ties, so exactly 73.75 is equally far from 87.5 and
        // 60 and resolves to tier 0. The fallback index 1 only applies if the center list were
        // empty, and an organ not in the map gives "--".
        val tierIdx = shortStatusTierCenters.indices.minByOrNull { kotlin.math.abs(avgScore100 - shortStatusTierCenters[it]) } ?: 1
        return labels.getOrElse(tierIdx) { "--" }
    }

    /**
     * Placeholder entry: status "--", no score, no previous score and an empty diagnosis.
     */
    private fun defaultOrganPlaceholder(organ: String) = OrganRadarData(
        name = organ,
        shortStatus = "--",
        score = null,
        prevScore = null,
        diagnosis = "",
    )

    fun statsQueryParams(period: ZhijiPeriod): Map<String, String> = when (period) {
        // DAY asks for 7 daily buckets, WEEK for 4 weekly ones and MONTH for 8 weekly ones. The
        // wellness parsers then pick the current and previous periods out of these buckets.
        ZhijiPeriod.DAY -> mapOf("granularity" to "day", "length" to "7")
        ZhijiPeriod.WEEK -> mapOf("granularity" to "week", "length" to "4")
        ZhijiPeriod.MONTH -> mapOf("granularity" to "week", "length" to "8")
    }

    fun tcmOrganTrendQueryParams(period: ZhijiPeriod): Map<String, String> = when (period) {
        // Same as statsQueryParams except that DAY asks for 14 daily buckets.
        ZhijiPeriod.DAY -> mapOf("granularity" to "day", "length" to "14")
        ZhijiPeriod.WEEK -> mapOf("granularity" to "week", "length" to "4")
        ZhijiPeriod.MONTH -> mapOf("granularity" to "week", "length" to "8")
    }

    /** 读取本地脏腑分与简报；AppState 中为空时用缓存快照回填。 */
    fun localOrganMaps(): Pair<Map<String, Float>?, Map<String, String>?> {
        // Scores and diagnoses each come first from AppState and then from the cached ring
        // analysis snapshot. When AppState was empty and the snapshot had values, they are written
        // back, so this getter also changes shared state.
        val cached = AppState.parseTcmRingAnalysisCache()
        val scores = ZhijiDataEngine.validScoreMap(AppState.tcmOrganAiScores)
            ?: ZhijiDataEngine.validScoreMap(cached?.organScores)
        val diagnoses = AppState.tcmOrganAiDiagnoses?.takeIf { it.isNotEmpty() } ?: cached?.organDiagnoses?.takeIf { it.isNotEmpty() }
        // The write-back checks isNullOrEmpty, so an AppState map that is non-empty but holds only
        // zeros stays in place even when a snapshot score was returned.
        if (scores != null && AppState.tcmOrganAiScores.isNullOrEmpty()) {
            AppState.tcmOrganAiScores = scores
        }
        if (diagnoses != null && AppState.tcmOrganAiDiagnoses.isNullOrEmpty()) {
            AppState.tcmOrganAiDiagnoses = diagnoses
        }
        return Pair(scores, diagnoses)
    }

    fun hasRealTcmOrganData(apiOrgans: List<OrganRadarData>?): Boolean =
        apiOrgans != null && !isPlaceholderOrganApiData(apiOrgans)

    fun isPlaceholderOrganApiData(organs: List<OrganRadarData>): Boolean =
        organs.all { it.displayScore() == null }

    /**
     * 从本地缓存恢复脏腑数据；有 token 时拉取服务端最新解析结果并写入 AppState。
     */
    suspend fun hydrateTcmOrganData(token: String?) {
        // Restores from cache and backfills AppState first so the screen works offline. With a
        // token, the latest analysis is applied through applyTcmAnalysisJson and the backfill runs
        // again; any failure keeps the cached state.
        AppState.restoreTcmFromCache()
        localOrganMaps()
        if (token == null) return
        try {
            val cloudResp = BackendApiClient.get("/api/tcm/analysis/latest", emptyMap(), token)
            if (cloudResp.code == 0 && cloudResp.data != null) {
                AppState.applyTcmAnalysisJson(JSONObject(gson.toJson(cloudResp.data)), false)
                localOrganMaps()
            }
        } catch (e: Exception) { }
    }

    fun buildOrganData(apiOrgans: List<OrganRadarData>?): List<OrganRadarData> {
        // The result always has the five organs in organList order. API entries with other names
        // are dropped, and for duplicate names associateBy keeps the last.
        if (apiOrgans == null || isPlaceholderOrganApiData(apiOrgans)) {
            return organList.map { defaultOrganPlaceholder(it) }
        }
        val byName = apiOrgans.associateBy { it.name }
        return organList.map { name ->
            byName[name] ?: defaultOrganPlaceholder(name)
        }
    }

    fun recentWellnessEntries(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): List<WellnessEntry> {
        // Builds the recent wellness log, newest date first, with one entry per date listing title
        // and tag pairs. The cached server summary for this period is preferred; local per-day
        // task ids are the fallback when the cache gives no dated entries.
        val fmt = DateTimeFormatter.ofPattern("MM月dd日")
        // Same key prefix as loadStatsFromAPI, so this reads the wellness summary that function
        // stored.
        val cKey = "zhiji_stats_v2_${period.apiKey}"
        val cached = LocalCache.getJSON("${cKey}_wellness") as? JSONObject
        if (cached != null) {
            val arr = cached.optJSONArray("buckets")
            if (arr != null && arr.length() > 0) {
                val gran = cached.optString("granularity", "week")
                val buckets = parseWellnessBuckets(arr, gran, cached.optJSONArray("bucketLabels"), today)
                val (rangeStart, rangeEnd) = periodDateRange(period, today)
                // The end of the range is capped at today, so future days of the week or month are
                // not searched.
                val effectiveEnd = if (rangeEnd <= today) rangeEnd else today
                var entries = wellnessEntriesInDateRange(buckets, rangeStart, effectiveEnd)
                if (entries.isEmpty()) {
                    // With no entries in the range, all entries of the buckets chosen for the
                    // period are used, even if their dates fall outside it.
                    val (periodBuckets, _) = selectWellnessBucketsForPeriod(buckets, period, today)
                    entries = periodBuckets.flatMap { it.entries }
                }
                val byDate = linkedMapOf<LocalDate, MutableList<Pair<String, String>>>()
                entries.forEach { entry ->
                    val date = entry.date ?: return@forEach
                    val title = resolveTaskMeta(entry.taskId)?.first ?: entry.title
                    val tag = resolveTaskTag(entry.taskId, entry.tag)
                    byDate.getOrPut(date) { mutableListOf() }.add(title to tag)
                }
                if (byDate.isNotEmpty()) {
                    return byDate.entries
                        .sortedByDescending { it.key }
                        .map { (date, tasks) -> WellnessEntry(date.format(fmt), tasks) }
                }
            }
        }
        // Local path: walks the current period's days newest first. Days with no tasks, or only
        // daily_checkin, are omitted, and unknown ids show the id as title with an empty tag.
        return datesForCurrentPeriod(period, today)
            .asReversed()
            .map { d ->
                val taskMetas = taskIdsForDate(d, today).mapNotNull { id ->
                    if (id == "daily_checkin") return@mapNotNull null
                    resolveTaskMeta(id) ?: (id to "")
                }
                if (taskMetas.isEmpty()) null else WellnessEntry(d.format(fmt), taskMetas)
            }
            .filterNotNull()
    }

    fun organStatusColor(score: Float?): Color = when {
        // Null goes to the secondary color, 75 and up to the trend-up color, 45 up to 75 to the
        // accent, and anything below 45 to the trend-down color.
        score == null -> ZhijiTextSecondary
        score >= 75f -> ZhijiTrendUp
        score >= 45f -> ZhijiAccent
        else -> ZhijiTrendDown
    }

    fun organTrendText(organ: OrganRadarData, period: ZhijiPeriod): Triple<String, Boolean?, Color> {
        // Without both scores, the text is "--" with no direction.
        val s = organ.score ?: return Triple("--", null, ZhijiTextSecondary)
        val p = organ.prevScore ?: return Triple("--", null, ZhijiTextSecondary)
        val pp = periodLabel(period)
        val delta = s - p
        // A change of more than 8 points either way counts as better or weaker; within ±8 it is
        // unchanged. 70 against 60 gives +10, improved; 66 against 60 is unchanged.
        return when {
            delta > 8f -> Triple("较上$pp 好转", true, ZhijiTrendUp)
            delta < -8f -> Triple("较上$pp 偏弱", false, ZhijiTrendDown)
            else -> Triple("较上$pp 持平", null, ZhijiTextSecondary)
        }
    }

    private suspend fun parseWellnessReviewCached(token: String?, period: ZhijiPeriod, cKey: String): WellnessReviewData? {
        // Returns null when no summary is cached. Otherwise it prefetches metadata for the
        // summary's task ids so titles and tags resolve, then parses the summary for the period; a
        // null token is passed to the prefetch as is.
        val cached = LocalCache.getJSON("${cKey}_wellness") as? JSONObject ?: return null
        val syncIds = wellnessTaskIdsFromSummaryJson(cached)
        if (syncIds.isNotEmpty()) {
            prefetchSyndromeTaskCaches(token, syncIds)
        }
        return parseWellnessSummary(cached, period)
    }

    private suspend fun fetchWellnessReviewFromNetwork(
        token: String,
        period: ZhijiPeriod,
        cKey: String,
    ): WellnessReviewData? {
        // Returns null on a non-zero code or missing data. Exceptions from the request are not
        // caught here and reach loadStatsFromAPI's caller.
        val resp = BackendApiClient.get(
            "/api/stats/wellness-summary",
            statsQueryParams(period),
            token,
        )
        if (resp.code != 0 || resp.data == null) return null

        val json = JSONObject(gson.toJson(resp.data))
        // The summary is cached before the prefetch, so it stays cached even if the prefetch
        // fetches nothing.
        LocalCache.put("${cKey}_wellness", json.toString())
        prefetchSyndromeTaskCaches(token, wellnessTaskIdsFromSummaryJson(json))
        return parseWellnessSummary(json, period)
    }

    private suspend fun fetchTcmOrganTrendFromNetwork(
        token: String,
        period: ZhijiPeriod,
        cKey: String,
    ): List<OrganRadarData>? {
        val resp = BackendApiClient.get(
            "/api/stats/tcm-organ-trend",
            tcmOrganTrendQueryParams(period),
            token,
        )
        if (resp.code != 0 || resp.data == null) return null

        val json = JSONObject(gson.toJson(resp.data))
        // The organ response is cached only when parseTcmOrganTrend gives a non-null list, so a
        // response without named organs never overwrites the cache.
        return parseTcmOrganTrend(json, period)?.let {
            LocalCache.put("${cKey}_organs", json.toString())
            it
        }
    }

    // ── 统一 API 加载入口 ──────────────────────────────────────────

    suspend fun loadStatsFromAPI(
        token: String?,
        period: ZhijiPeriod,
        onMetrics: (List<ZhijiMetric>?) -> Unit,
        onWellness: (WellnessReviewData?) -> Unit,
        onOrgans: (List<OrganRadarData>?) -> Unit,
        hydrateWellness: Boolean = false,
    ) {
        // Runs three loads in order and reports each through its callback as soon as it is ready:
        // metrics, then wellness, then organs. It does nothing without a token. Cached JSON under
        // this period's key is used only while the shared timestamp is under 30 minutes old.
        if (token == null) return
        val cKey   = "zhiji_stats_v2_${period.apiKey}"
        // Seconds as a double; the same value is stored as text under the timestamp key.
        val nowSec = System.currentTimeMillis() / 1000.0

        // 缓存 30 分钟内有效
        val cachedTs  = LocalCache.get("${cKey}_ts")
        // A missing or unparseable timestamp counts as stale; a timestamp 1799.5 seconds old is
        // fresh, while one 1800 seconds old is not.
        val cacheFresh = cachedTs != null &&
                cachedTs.toDoubleOrNull()?.let { nowSec - it < 1800.0 } == true

        var metrics: List<ZhijiMetric>? =
            if (cacheFresh) {
                parseHealthMetrics(LocalCache.getJSON("${cKey}_metrics"), period)
            } else null

        // A stale cache, or a cached blob that fails to parse, triggers a request; only a response
        // that parses is cached.
        if (metrics == null) {
            val resp = BackendApiClient.get("/api/stats/health-metrics", statsQueryParams(period), token)
            if (resp.code == 0 && resp.data != null) {
                val json = JSONObject(gson.toJson(resp.data))
                metrics = parseHealthMetrics(json, period)
                if (metrics != null) {
                    LocalCache.put("${cKey}_metrics", json.toString())
                }
            }
        }
        onMetrics(metrics)
        // Optional hydration runs between the metrics and wellness steps, so AppState wellness
        // data is refreshed before onWellness fires.
        if (hydrateWellness) {
            hydrateWellnessCheckinData(token)
        }

        var hasData  = metrics != null
        var wellness: WellnessReviewData? = null
        // 非今日周期总是联网刷新；今日在缓存有效时先读缓存
        val needRefreshWellness = period != ZhijiPeriod.DAY
        if (!needRefreshWellness && cacheFresh) {
            wellness = parseWellnessReviewCached(token, period, cKey)
        }
        // A summary whose current and previous totals are both zero also triggers a request.
        val zeroData = wellness != null && wellness.total == 0 && wellness.prevTotal == 0
        val cachedSummary = LocalCache.getJSON("${cKey}_wellness") as? JSONObject
        val cacheHasSessions = cachedSummary != null && cachedSummary.optInt("total", 0) > 0
        if (needRefreshWellness || wellness == null || zeroData || (zeroData && cacheHasSessions)) {
            val fetched = fetchWellnessReviewFromNetwork(token, period, cKey)
            // A failed or empty request keeps the earlier value, which may still be null.
            if (fetched != null) wellness = fetched
        }
        if (wellness != null && (wellness.total > 0 || wellness.prevTotal > 0)) {
            hasData = true
        }
        onWellness(wellness)

        // ── Organs：优先缓存，缺失或为占位数据时请求网络 ──
        var organs: List<OrganRadarData>? = if (cacheFresh) {
            parseTcmOrganTrend(LocalCache.getJSON("${cKey}_organs"), period)
        } else null
        // Organ data from the cache that holds only placeholders is treated as missing and fetched
        // again.
        if (organs == null || isPlaceholderOrganApiData(organs)) {
            fetchTcmOrganTrendFromNetwork(token, period, cKey)?.let { organs = it }
        }
        if (organs != null && !isPlaceholderOrganApiData(organs)) hasData = true
        onOrgans(organs)

        // The timestamp is renewed only when some section held real data, so a fully empty load is
        // retried on the next call.
        if (hasData) LocalCache.put("${cKey}_ts", nowSec.toString())
    }

    // ── 数值解析 ──────────────────────────────────────────────────

    fun parseHealthMetrics(raw: Any?, period: ZhijiPeriod = ZhijiPeriod.WEEK): List<ZhijiMetric>? {
        // Returns null for non-object input, a missing or empty metrics array, or when no item has
        // an id. Each item becomes one card, with color and icon chosen from its id.
        val json = raw as? JSONObject ?: return null
        val arr  = json.optJSONArray("metrics") ?: return null
        if (arr.length() == 0) return null
        val label = periodLabel(period)
        val out   = mutableListOf<ZhijiMetric>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val id  = obj.optString("id")
            if (id.isEmpty()) continue
            val name    = obj.optString("label", id)
            val value   = obj.optString("value", "--")
            val unit    = obj.optString("unit", "")
            val changePct: String
            val changeUp: Boolean?
            if (obj.has("change") && !obj.isNull("change")) {
                // optInt truncates a fractional change toward zero.
                val chg = obj.optInt("change")
                changePct = "较上$label ${if (chg >= 0) "+" else ""}${chg}${obj.optString("changeUnit", "")}"
                changeUp  = when (obj.optString("changeDirection", "neutral")) { "up" -> true; "down" -> false; else -> null }
            } else {
                changePct = ""
                changeUp  = null
            }
            // Null and NaN trend values become 0, the same empty marker that sparklineVisible
            // ignores.
            val trendArr = obj.optJSONArray("trend") ?: JSONArray()
            val trend = (0 until trendArr.length()).map { j ->
                val v = if (trendArr.isNull(j)) 0f else {
                    val d = trendArr.optDouble(j).toFloat()
                    if (d.isNaN()) 0f else d
                }
                v
            }
            val color = colorForMetricId(id)
            val icon  = iconForMetricId(id)
            out.add(ZhijiMetric(name, value, unit, changePct, changeUp, trend, color, icon))
        }
        return if (out.isEmpty()) null else out
    }

    /**
     * Sum of the three tier counters only; tasks with other tags are not in it.
     */
    private fun wellnessTagCountSum(data: WellnessReviewData): Int =
        data.lightCount + data.dailyCount + data.deepCount

    // 总数大于 0 但标签计数全为 0 时，用区间内 buckets 的标签计数补齐
    private fun supplementWellnessTagCounts(
        data: WellnessReviewData,
        buckets: List<WellnessBucket>,
        rangeStart: LocalDate?,
        rangeEnd: LocalDate?,
    ): WellnessReviewData {
        // Data is returned unchanged when total is 0 or any tier count already exists. Bucket
        // counters are summed over buckets overlapping the range when both bounds are given,
        // otherwise over all buckets. If those sums are zero, the data stays as it is; total is
        // never changed.
        if (data.total == 0 || wellnessTagCountSum(data) > 0) return data
        var light = 0
        var daily = 0
        var deep = 0
        buckets.forEach { b ->
            if (rangeStart != null && rangeEnd != null && !bucketOverlapsRange(b, rangeStart, rangeEnd)) return@forEach
            light += b.lightCount
            daily += b.dailyCount
            deep += b.deepCount
        }
        if (light + daily + deep == 0) return data
        return data.copy(lightCount = light, dailyCount = daily, deepCount = deep)
    }

    /** 将 buckets 按日期范围聚合（未给范围时全部聚合） */
    private fun aggregateWellnessBuckets(
        selected: List<WellnessBucket>,
        rangeStart: LocalDate? = null,
        rangeEnd: LocalDate? = null,
    ): WellnessReviewData {
        // An empty selection gives the all-zero review. Entries inside the range, or all entries
        // when a bound is missing, are aggregated one by one, with tier gaps filled from the
        // buckets.
        if (selected.isEmpty()) return WellnessReviewData(0, 0, 0, 0, 0, emptyList(), wellnessMotivation(0))
        val entries = selected.flatMap { it.entries }.filter { e ->
            if (rangeStart == null || rangeEnd == null) true
            else wellnessEntryInRange(e, rangeStart, rangeEnd)
        }
        if (entries.isNotEmpty()) {
            return supplementWellnessTagCounts(
                aggregateWellnessEntries(entries),
                selected,
                rangeStart,
                rangeEnd,
            )
        }
        // Reached only when no entry qualifies. The buckets' own counters are summed without range
        // filtering, even when bounds were given, and there is no top three.
        val light = selected.sumOf { it.lightCount }
        val daily = selected.sumOf { it.dailyCount }
        val deep = selected.sumOf { it.deepCount }
        val total = selected.sumOf { it.total }
        return WellnessReviewData(
            lightCount = light,
            dailyCount = daily,
            deepCount = deep,
            total = total,
            prevTotal = 0,
            top3 = emptyList(),
            motivation = wellnessMotivation(total),
        )
    }

    /** 本周/本月/本年：统计结束日不晚于今天，不含尚未到来的日期 */
    private fun currentPeriodEnd(period: ZhijiPeriod, today: LocalDate): LocalDate {
        // For WEEK on a Wednesday, the calendar end is Sunday and the returned end is that
        // Wednesday; DAY simply returns today.
        val calendarEnd = periodDateRange(period, today).second
        return minOf(calendarEnd, today)
    }

    private fun aggregateWellnessForPeriod(
        buckets: List<WellnessBucket>,
        period: ZhijiPeriod,
        today: LocalDate,
    ): WellnessReviewData {
        // Tries three sources in order: dated entries from the period start to today, then buckets
        // overlapping that range whose counters sum to a positive total, then the latest bucket
        // holding any data. If all fail, the result is all zeros.
        val rangeStart = periodDateRange(period, today).first
        val rangeEnd = currentPeriodEnd(period, today)
        val inRangeEntries = wellnessEntriesInDateRange(buckets, rangeStart, rangeEnd)
        if (inRangeEntries.isNotEmpty()) {
            val agg = aggregateWellnessEntries(inRangeEntries)
            // Tier counts missing from the entries, for example for untagged tasks, are filled
            // from the counters of overlapping buckets.
            if (wellnessTagCountSum(agg) == 0) {
                return supplementWellnessTagCounts(agg, buckets, rangeStart, rangeEnd)
            }
            return agg
        }
        val overlapping = buckets.filter { bucketOverlapsRange(it, rangeStart, rangeEnd) }
        if (overlapping.isNotEmpty()) {
            val agg = aggregateWellnessBuckets(overlapping)
            if (agg.total > 0) return agg
        }
        // 区间内无数据时，展示最近一个有数据的 bucket
        val latestWithData = buckets.lastOrNull { it.total > 0 || it.entries.isNotEmpty() }
        if (latestWithData != null) return aggregateWellnessBuckets(listOf(latestWithData))
        return WellnessReviewData(0, 0, 0, 0, 0, emptyList(), wellnessMotivation(0))
    }

    fun parseWellnessFromBuckets(
        raw: Any?,
        period: ZhijiPeriod = ZhijiPeriod.WEEK,
        today: LocalDate = LocalDate.now(),
    ): WellnessReviewData? {
        // The current figures come from aggregateWellnessForPeriod. prevTotal comes from dated
        // entries in the previous calendar period, else from the previous buckets picked by
        // selectWellnessBucketsForPeriod, else from the counters of buckets overlapping the
        // previous range.
        val dict = raw as? JSONObject ?: return null
        val arr = dict.optJSONArray("buckets") ?: return null
        if (arr.length() == 0) return null
        val granularity = dict.optString("granularity", "week")
        val labelsArr = dict.optJSONArray("bucketLabels")
        val buckets = parseWellnessBuckets(arr, granularity, labelsArr, today)
        val selected = aggregateWellnessForPeriod(buckets, period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)
        val prevEntries = wellnessEntriesInDateRange(buckets, prevStart, prevEnd)
        val prevTotal = when {
            prevEntries.isNotEmpty() -> aggregateWellnessEntries(prevEntries).total
            else -> {
                val prevBuckets = selectWellnessBucketsForPeriod(buckets, period, today).second
                when {
                    // The range passed here filters entries only; when no entry matches, these
                    // buckets' counters are summed unfiltered.
                    prevBuckets.isNotEmpty() -> aggregateWellnessBuckets(prevBuckets, prevStart, prevEnd).total
                    else -> buckets.filter { bucketOverlapsRange(it, prevStart, prevEnd) }.sumOf { it.total }
                }
            }
        }
        return selected.copy(prevTotal = prevTotal)
    }

    fun parseWellnessSummary(
        raw: Any?,
        period: ZhijiPeriod = ZhijiPeriod.WEEK,
        today: LocalDate = LocalDate.now(),
    ): WellnessReviewData? {
        // With buckets, figures are computed from them and re-sliced if both totals are zero, and
        // the root top3 is used only when there is data. Without buckets, the root-level counters
        // are parsed.
        val dict = raw as? JSONObject ?: return null
        if (dict.has("buckets")) {
            var summary = parseWellnessFromBuckets(raw, period, today)
                ?: WellnessReviewData(0, 0, 0, 0, 0, emptyList(), wellnessMotivation(0))
            // 本期与上期都为 0 时，按周期重新切片 buckets
            if (summary.total == 0 && summary.prevTotal == 0) {
                sliceWellnessRootCountsForPeriod(dict, period, today)?.let { summary = it }
            }
            if (summary.total <= 0 && summary.prevTotal <= 0) return summary
            return enrichWellnessTop3(summary, dict)
        }
        sliceWellnessRootCountsForPeriod(dict, period, today)?.let { return it }
        return parseWellnessSummaryFromRoot(dict)
    }

    /** 按本周/本月/本年从 buckets 重算标签统计 */
    private fun sliceWellnessRootCountsForPeriod(
        dict: JSONObject,
        period: ZhijiPeriod,
        today: LocalDate,
    ): WellnessReviewData? {
        // prevTotal is 0 in every value aggregateWellnessForPeriod returns, so the total alone
        // decides. Null when there are no buckets or nothing positive, letting callers keep their
        // own value.
        val arr = dict.optJSONArray("buckets") ?: return null
        if (arr.length() == 0) return null
        val granularity = dict.optString("granularity", "week")
        val labelsArr = dict.optJSONArray("bucketLabels")
        val buckets = parseWellnessBuckets(arr, granularity, labelsArr, today)
        val summary = aggregateWellnessForPeriod(buckets, period, today)
        if (summary.total <= 0 && summary.prevTotal <= 0) return null
        return summary
    }

    private fun parseWellnessSummaryFromRoot(dict: JSONObject): WellnessReviewData {
        // Uses the server's root counters and at most three top3 rows.
        val top3Arr = dict.optJSONArray("top3") ?: JSONArray()
        val top3Raw = (0 until minOf(3, top3Arr.length())).map { i ->
            val item = top3Arr.getJSONObject(i)
            Pair(
                item.optString("taskId", ""),
                Triple(
                    item.optString("title", ""),
                    item.optString("tag", ""),
                    item.optInt("count"),
                ),
            )
        }
        var light = dict.optInt("lightCount")
        var daily = dict.optInt("dailyCount")
        var deep = dict.optInt("deepCount")
        val total = dict.optInt("total")
        val prevTotal = dict.optInt("prevTotal")
        // When every tier counter is zero but total is positive, tiers are rebuilt from top3
        // counts by resolved tag. Counts 5, 3 and 2 tagged deep, light and deep give deep 7 and
        // light 3. Tasks outside the top three are not counted, so the tiers may sum below total.
        if (light == 0 && daily == 0 && deep == 0 && total > 0) {
            top3Raw.forEach { (taskId, triple) ->
                if (taskId.isEmpty()) return@forEach
                val tag = resolveTaskTag(taskId, triple.second)
                when (tag) {
                    "轻养" -> light += triple.third
                    "日养" -> daily += triple.third
                    "深养" -> deep += triple.third
                }
            }
        }
        return WellnessReviewData(
            lightCount = light,
            dailyCount = daily,
            deepCount = deep,
            total = total,
            prevTotal = prevTotal,
            top3 = enrichTop3(top3Raw.map { it.second }, top3Raw.map { it.first }),
            motivation = wellnessMotivation(total),
        )
    }

    private fun enrichWellnessTop3(
        data: WellnessReviewData,
        dict: JSONObject,
    ): WellnessReviewData {
        // top3 is filled only when the computed data has none; root top3 rows without a tag are
        // completed from cached metadata.
        if (data.top3.isNotEmpty()) return data
        val top3Arr = dict.optJSONArray("top3") ?: return data
        val top3Raw = (0 until minOf(3, top3Arr.length())).map { i ->
            val item = top3Arr.getJSONObject(i)
            Pair(
                item.optString("taskId", ""),
                Triple(
                    item.optString("title", ""),
                    item.optString("tag", ""),
                    item.optInt("count"),
                ),
            )
        }
        if (top3Raw.isEmpty()) return data
        return data.copy(
            top3 = enrichTop3(top3Raw.map { it.second }, top3Raw.map { it.first }),
        )
    }

    private fun parseOrganTrendSyndromes(o: JSONObject): List<String> {
        // Uses syndromes, or latestSyndromes only when the first key is absent or not an array,
        // not when it is an empty array. Entries are trimmed and blanks dropped.
        val arr = o.optJSONArray("syndromes")
            ?: o.optJSONArray("latestSyndromes")
            ?: return emptyList()
        return (0 until arr.length())
            .map { arr.optString(it).trim() }
            .filter { it.isNotEmpty() }
    }

    private fun parseOrganTrendPrimarySyndrome(o: JSONObject): String? =
        parseOrganTrendSyndromes(o).firstOrNull()

    private fun parseOrganTrendDiagnosis(o: JSONObject): String {
        val syndromes = parseOrganTrendSyndromes(o)
        // Syndromes are joined with the enumeration comma; with none, the diagnosis field is used,
        // or an empty string.
        if (syndromes.isNotEmpty()) return syndromes.joinToString("、")
        val diagnosis = o.optString("diagnosis", "")
        return diagnosis.takeIf { it.isNotEmpty() } ?: ""
    }

    /** 0~1 分 → 0~100 */
    private fun organAvgScore100(o: JSONObject): Float? {
        // A missing, null, NaN or non-positive score gives null; 0.62 becomes 62.0.
        if (!o.has("avgScore") || o.isNull("avgScore")) return null
        val dev = o.optDouble("avgScore")
        if (dev.isNaN() || dev <= 0.0) return null
        return (dev * 100.0).toFloat()
    }

    private fun organPrevScoreFromHistory(o: JSONObject): Float? {
        // Needs at least two entries and ignores the last one. It scans backward from the
        // second-to-last, skipping nulls and non-positive values, so [0.5, null, 0.7] gives 50.0.
        val hist = o.optJSONArray("scoreHistory") ?: return null
        if (hist.length() < 2) return null
        for (i in hist.length() - 2 downTo 0) {
            if (hist.isNull(i)) continue
            val dev = hist.optDouble(i)
            if (dev.isNaN() || dev <= 0.0) continue
            return (dev * 100.0).toFloat()
        }
        return null
    }

    /**
     * 按周期证型频率重算脏腑趋势。
     * 根节点 organs[]；频率规则在 [ZhijiSyndromeFrequencyScore]。
     */
    fun parseTcmOrganTrend(
        raw: Any?,
        period: ZhijiPeriod = ZhijiPeriod.WEEK,
        today: LocalDate = LocalDate.now(),
    ): List<OrganRadarData>? {
        // Bucket parsing, selection and scoring are delegated to ZhijiSyndromeFrequencyScore. Each
        // named organ gets a primary syndrome resolved for the period; organs without one get no
        // score, status "--" and an empty diagnosis. Returns null when organs is missing, empty or
        // has no named entries.
        val dict = raw as? JSONObject ?: return null
        val organsArr = dict.optJSONArray("organs") ?: return null
        if (organsArr.length() == 0) return null
        val trendEntries = ZhijiSyndromeFrequencyScore.parseTrendEntries(dict)
        val allBuckets = ZhijiSyndromeFrequencyScore.parseTrendBuckets(dict, today)
        val (visibleBuckets, prevVisibleBuckets) =
            ZhijiSyndromeFrequencyScore.selectTrendBucketsForPeriod(allBuckets, period, today)
        val out = mutableListOf<OrganRadarData>()
        for (i in 0 until organsArr.length()) {
            val o = organsArr.getJSONObject(i)
            val rawName = o.optString("name")
            if (rawName.isEmpty()) continue
            // Names are normalized first, so names with the system suffix match organList and
            // organShortStatusMap.
            val name = normalizeOrganTrendName(rawName)
            // The organ's first listed syndrome is passed only as a hint to the resolution.
            val hintPrimary = parseOrganTrendPrimarySyndrome(o)
            val resolved = ZhijiSyndromeFrequencyScore.resolveOrganSyndromeStats(
                period,
                name,
                trendEntries,
                visibleBuckets,
                hintPrimary,
            )
            val syndrome = resolved.primarySyndrome
            val topCount = resolved.appearanceCount
            val hasFrequency = !syndrome.isNullOrEmpty()
            val score = when {
                hasFrequency -> ZhijiSyndromeFrequencyScore.scoreForPeriod(
                    period, today, trendEntries, name, syndrome, visibleBuckets,
                )
                else -> null
            }
            val previousScore = when {
                hasFrequency -> ZhijiSyndromeFrequencyScore.prevScoreForPeriod(
                    period, today, trendEntries, name, syndrome, prevVisibleBuckets,
                )
                else -> null
            }
            // 无证型时不展示分数
            val displayAvg = score
            val displayPrev = previousScore
            val diagnosis = when {
                hasFrequency -> parseOrganTrendDiagnosis(o)
                else -> ""
            }
            // A server shortStatus wins. Otherwise the status comes from the nearest tier of the
            // computed score, and it is "--" when there is no score.
            val st = o.optString("shortStatus", "").takeIf { it.isNotEmpty() }
                ?: displayAvg?.let { shortStatusFromAvgScore(name, it) }
                ?: "--"
            val statusOut = when {
                !hasFrequency -> "--"
                else -> st
            }
            val scoreOut = when {
                !hasFrequency -> null
                else -> score
            }
            val prevOut = when {
                !hasFrequency -> null
                else -> previousScore
            }
            // score and labelScore, and likewise prevScore and prevLabelScore, carry the same
            // values in every case here.
            out.add(
                OrganRadarData(
                    name = name,
                    shortStatus = statusOut,
                    primarySyndrome = syndrome,
                    score = displayAvg,
                    prevScore = displayPrev,
                    diagnosis = diagnosis,
                    labelScore = scoreOut,
                    prevLabelScore = prevOut,
                    syndromeAppearanceCount = topCount,
                ),
            )
        }
        return out.takeIf { it.isNotEmpty() }
    }

    // ─── Shared period helpers ────────────────────────────────────────────

    /**
     * Returns the [start, end) epoch millis for the given period, using the device's
     * default zone.
     */
    private fun periodDays(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<Long, Long> {
        // DAY runs from today's local midnight for 86,400,000 ms, and WEEK from Monday's midnight
        // for 604,800,000 ms, which is 7 × 24 hours. MONTH uses the local midnights of this
        // month's first day and the next month's first day.
        val zone = ZoneId.systemDefault()
        return when (period) {
            ZhijiPeriod.DAY -> {
                val s = today.atStartOfDay(zone).toInstant().toEpochMilli()
                Pair(s, s + 86400000L)
            }
            ZhijiPeriod.WEEK -> {
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val s = monday.atStartOfDay(zone).toInstant().toEpochMilli()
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
        // The previous window has the current window's length and ends at its start. For MONTH it
        // is as long as the current month, so from a 30-day month it covers the 30 days before the
        // 1st.
        val cur = periodDays(period, today)
        val duration = cur.second - cur.first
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
        // Bucket count comes from periodBucketCount for today, and each bucket has equal width: 3
        // hours for DAY, one day for WEEK, and the month length divided by 4 or 5 for MONTH. On
        // the day view, a row at 13:30 falls in bucket 4, which covers 12 to 15 hours.
        val buckets = periodBucketCount(period)
        val bucketSums = FloatArray(buckets)
        val bucketCounts = IntArray(buckets)
        val step = (periodRange.second - periodRange.first).toDouble() / buckets

        for (item in historical) {
            if (item.timestamp < periodRange.first || item.timestamp >= periodRange.second) continue
            val v = extract(item)
            // Null and non-positive values are skipped, so empty buckets end up as 0.
            if (v != null && !(v <= 0.0f)) {
                // coerceAtMost keeps floating rounding from pushing a timestamp near the end into
                // an index equal to the bucket count.
                val idx = ((item.timestamp - periodRange.first) / step).toInt().coerceAtMost(buckets - 1)
                bucketSums[idx] += v
                bucketCounts[idx]++
            }
        }
        return bucketSums.indices.map { i ->
            if (bucketCounts[i] > 0) bucketSums[i] / bucketCounts[i] else 0.0f
        }
    }

    private fun maxStepsForDayBoundary(dayBoundary: Long, historical: List<DailyHealthDataEntity>): Int? {
        // A row belongs to a day when its date field equals that day's start-of-day millis; the
        // largest positive step value among those rows is used as the day's count.
        return historical.filter { it.date == dayBoundary && (it.steps ?: 0) > 0 }.maxOfOrNull { it.steps!! }
    }

    /** Returns daily per-day max steps for dates in [rangeStart, rangeEnd], excluding future dates. */
    private fun dailyMaxStepsInDateRange(
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
        historical: List<DailyHealthDataEntity>,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Int> {
        // Days after the system-zone today are never visited, and days without positive steps are
        // left out, so averages cover only days with data.
        val today = LocalDate.now(zone)
        val result = mutableListOf<Int>()
        var date = rangeStart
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
        // DAY takes the highest step value per three-hour bucket among today's rows, matched by
        // both date field and timestamp. WEEK takes the daily maximum for each weekday, with 0
        // after today. MONTH averages the daily maxima of each seven-day segment up to today.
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
                    // A 31-day month has five segments: days 1–7, 8–14, 15–21, 22–28 and 29–31. On
                    // the 10th, segment 2 averages days 8 to 10, and segments 3 to 5 are 0.
                    val segStartDay = i * 7 + 1
                    val segEndDay = (i + 1) * 7
                    if (segStartDay > today.dayOfMonth) {
                        result.add(0f)
                    } else {
                        val effectiveEnd = minOf(segEndDay, daysInMonth)
                        val segStartDate = monthStart.withDayOfMonth(segStartDay)
                        // Clamping to today's day of month keeps withDayOfMonth in range and
                        // excludes future days.
                        val segEndDate = monthStart.withDayOfMonth(minOf(effectiveEnd, today.dayOfMonth))
                        val dailyMaxes = dailyMaxStepsInDateRange(segStartDate, segEndDate, historical, zone)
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
        // Readings inside [start, end) count only between 30 and 220 bpm.
        val curValues = historical
            .filter { it.timestamp in days.first..(days.second - 1) }
            .mapNotNull { it.heartRate?.toFloat() }
            .filter { it in 30f..220f }
        val cur = avg(curValues)

        // The previous window is derived from today, independently of the days argument.
        val prev = prevPeriodDays(period)
        val prevValues = historical
            .filter { it.timestamp in prev.first..(prev.second - 1) }
            .mapNotNull { it.heartRate?.toFloat() }
            .filter { it in 30f..220f }
        val prevAvg = avg(prevValues)

        val value = if (cur > 0) cur.toInt().toString() else "--"
        // changeUp is true when the truncated difference is not positive, so a lower or equal
        // heart rate counts as good. 71.8 against 70.2 gives 1.6, which truncates to +1.
        val (changeText, isGood) = if (cur > 0f && prevAvg > 0f) {
            val diff = (cur - prevAvg).toInt()
            val sign = if (diff >= 0) "+" else ""
            Pair("$sign$diff", diff <= 0)
        } else Pair("", null)

        val sparkline = sparklinePoints(period, days, historical) { it.heartRate?.toFloat() }

        return ZhijiMetric(
            label = "心率", value = value, unit = "次/分",
            changeText = changeText, changeUp = isGood,
            points = sparkline,
            color = Color(0xFFE05C5C), icon = "heart"
        )
    }

    // ── Body temperature ────────────────────────────────────────────────

    private fun computeTempMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // Readings count only between 34 and 40 °C.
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
        // The change is signed with one decimal, and changeUp is always null, so temperature
        // changes are drawn in the neutral color.
        val changeText = if (cur > 0f && prevAvg > 0f) {
            String.format("%+.1f", cur - prevAvg)
        } else ""

        val sparkline = sparklinePoints(period, days, historical) { it.temperatureCelsius }

        return ZhijiMetric(
            label = "体温", value = value, unit = "℃",
            changeText = changeText, changeUp = null,
            points = sparkline,
            color = Color(0xFFFF8C42), icon = "thermometer"
        )
    }

    private fun computeSpO2Metric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // Readings count only between 85 and 100 percent.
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
        // The difference is truncated before its sign is tested, so 96.4 against 97.1 gives 0,
        // shown as "+0" and marked up.
        val (delta, up) = if (avg > 0f && prevAvg > 0f) {
            val d = (avg - prevAvg).toInt()
            val s = if (d >= 0) "+$d" else "$d"
            s to (d >= 0)
        } else "" to null
        val points = sparklinePoints(period, days, historical) { it.bloodOxygen?.toFloat() }
        // Positional arguments; the label is replaced later by applyPeriodMetricLabels.
        return ZhijiMetric(
            "血氧", value, "%", delta, up, points, Color(0xFF6BAED6), "blood"
        )
    }

    /** 单日主要睡眠实际睡眠时长，使用广义主夜窗口锚点 */
    private fun mainNightSleepMsForDate(date: LocalDate, historical: List<DailyHealthDataEntity>, zone: ZoneId = ZoneId.systemDefault()): Long? {
        // Anchor, then broad window, then the rows in that window, then the session bounds, then
        // the aggregate. Returns null when no session is found or its actual sleep is zero.
        val anchor = mainNightAnchorMsForDate(date, zone)
        val (broadStart, broadEnd) = mainNightBroadWindowMs(anchor)
        val nightRows = historical.filter { it.timestamp in broadStart..broadEnd }
        val (sessionStart, sessionEnd) = mainNightSleepBoundsFromRows(nightRows, anchor) ?: return null
        val night = aggregateSleepNightFromRows(nightRows, sessionStart, sessionEnd)?.takeIf { it.actualSleepMs > 0L } ?: return null
        return night.actualSleepMs
    }

    /** 周期的日期范围（相对于 today） */
    private fun periodDateRange(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        // Calendar ranges including future days; MONTH ends on the month's last day.
        return when (period) {
            ZhijiPeriod.DAY -> today to today
            ZhijiPeriod.WEEK -> {
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                monday to monday.plusDays(6)
            }
            ZhijiPeriod.MONTH -> {
                val start = today.withDayOfMonth(1)
                start to start.plusDays(today.lengthOfMonth() - 1L)
            }
        }
    }

    /** 上一周期的日期范围 */
    private fun prevPeriodDateRange(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        // WEEK gives the previous Monday-to-Sunday week and MONTH the full previous calendar
        // month, unlike the rolling seven days of datesForPrevPeriod.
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
        // Only days up to the system-zone today with a main night are averaged, and the mean is
        // truncated to whole milliseconds.
        val today = LocalDate.now(zone)
        val values = mutableListOf<Long>()
        var d = rangeStart
        while (!d.isAfter(rangeEnd) && !d.isAfter(today)) {
            mainNightSleepMsForDate(d, historical, zone)?.let { values.add(it) }
            d = d.plusDays(1)
        }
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
        // Finds today's main-night session, keeps its rows with sleepType 2 to 4 sorted by time,
        // and credits each row with the gap to the next row. The gap is capped at 30 minutes and
        // added, in minutes, to the three-hour bucket of the row's timestamp.
        ZhijiPeriod.DAY -> {
            val bucketCount = periodBucketCount(ZhijiPeriod.DAY)
            val buckets = FloatArray(bucketCount)
            val anchor = mainNightAnchorMsForDate(today, zone)
            val (broadStart, broadEnd) = mainNightBroadWindowMs(anchor)
            val nightRows = historical.filter { it.timestamp in broadStart..broadEnd }
            // With no session found, all eight buckets stay 0.
            val (sessionStart, sessionEnd) = mainNightSleepBoundsFromRows(nightRows, anchor) ?: return buckets.toList()
            val nightSleeps = historical.filter { e ->
                e.timestamp in sessionStart..sessionEnd &&
                    (e.sleepType ?: 0).let { st -> st in 2..4 }
            }.sortedBy { it.timestamp }
            val bucketDuration = (periodRange.second - periodRange.first).toDouble() / bucketCount
            // The range is empty when there are fewer than two rows, and the last row never gets a
            // duration.
            for (i in 0 until nightSleeps.size - 1) {
                val e = nightSleeps[i]
                // Rows before today's midnight, such as the evening part of the night, are dropped
                // from the day chart.
                if (e.timestamp < periodRange.first || e.timestamp >= periodRange.second) continue
                val nextTimestamp = nightSleeps[i + 1].timestamp
                // Rows at 01:00 and 01:20 add 20 minutes to bucket 0, while a 45-minute gap adds
                // only 30.
                val durationMs = (nextTimestamp - e.timestamp).coerceAtMost(1_800_000L)
                val minutes = durationMs / 60_000f
                val bucketIndex = ((e.timestamp - periodRange.first) / bucketDuration).toInt()
                buckets[bucketIndex.coerceAtMost(bucketCount - 1)] += minutes
            }
            buckets.toList()
        }
        ZhijiPeriod.WEEK -> {
            val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            (0 until 7).map { offset ->
                val d = monday.plusDays(offset.toLong())
                // Hours of main-night sleep per weekday, with 0 for days after today or without a
                // night.
                if (d.isAfter(today)) 0f
                else (mainNightSleepMsForDate(d, historical, zone) ?: 0L) / 3_600_000f
            }
        }
        // Uses the same seven-day segments as the steps month sparkline, each the average hours
        // over nights with data.
        ZhijiPeriod.MONTH -> {
            val bucketCount = periodBucketCount(ZhijiPeriod.MONTH, today)
            val startOfMonth = today.withDayOfMonth(1)
            val daysInMonth = today.lengthOfMonth()
            (0 until bucketCount).map { week ->
                val weekStart = week * 7 + 1
                if (weekStart > today.dayOfMonth) return@map 0f
                val weekEnd = minOf(week * 7 + 7, daysInMonth)
                val rangeStart = startOfMonth.withDayOfMonth(weekStart)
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
        // DAY compares today's main night with yesterday's. Other periods compare averages over
        // nights with data, up to today, against the previous calendar period. The days argument
        // is used only for the sparkline.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val (rangeStart, rangeEnd) = periodDateRange(period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)
        val totalMs = when (period) {
            ZhijiPeriod.DAY -> mainNightSleepMsForDate(today, historical, zone)
            else -> averageMainNightSleepMsForDateRange(rangeStart, rangeEnd, historical, zone)
        }
        val prevTotalMs = when (period) {
            ZhijiPeriod.DAY -> mainNightSleepMsForDate(today.minusDays(1), historical, zone)
            else -> averageMainNightSleepMsForDateRange(prevStart, prevEnd, historical, zone)
        }

        val totalDurationText = totalMs?.let { formatSleepDurationMs(it) } ?: "--"

        val migLabel = periodLabel(period)
        // 7.5 hours against 7.0 hours gives "+0.5" and up. Locale.CHINA fixes the decimal point,
        // and an equal duration counts as up.
        val (delta, up) = if (totalMs != null && prevTotalMs != null) {
            val diffMs = totalMs - prevTotalMs
            val diffHours = diffMs / 3_600_000.0
            val diffStr = String.format(Locale.CHINA, "%+.1f", diffHours)
            "较上$migLabel ${diffStr}小时" to (diffMs >= 0)
        } else "" to null

        val points = sleepSparklinePoints(period, days, historical, today, zone)

        return ZhijiMetric(
            "睡眠时长", totalDurationText, "", delta, up, points, Color(0xFF7B61FF), "sleep"
        )
    }

    /**
     * One completed task taken from a bucket's entries; date is null when the field is missing or
     * not ISO.
     */
    private data class WellnessLogEntry(
        val taskId: String,
        val title: String,
        val tag: String,
        val date: LocalDate?,
    )

    /**
     * Counters are the server's per-bucket totals. Start and end are null when they cannot be read
     * or derived.
     */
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
         * Readings count only between 1 and 300 ms.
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
        val value = if (curAvg > 0f) "${curAvg.toInt()}" else "--"
        val (comparison, trendUp) = if (curAvg > 0 && prevAvg > 0) {
            // The percent change is relative to the previous average and truncated, so 55 against
            // 50 gives +10%. The prevAvg > 0 check rules out dividing by zero.
            val pct = ((curAvg - prevAvg) / prevAvg * 100).toInt()
            "较上$period_label ${if (pct >= 0) "+" else ""}${pct}%" to (pct >= 0)
        } else "" to null

        val sparkline = sparklinePoints(period, days, historical) { it.hrv?.toFloat() }
        return ZhijiMetric(
            label = "HRV平均值",
            value = value,
            unit = "ms",
            changeText = comparison,
            changeUp = trendUp,
            points = sparkline,
            color = Color(0xFF4CAF83),
            icon = "hrv"
        )
    }

    private fun computeStressMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        // Readings count between 0 and 100, but an average of 0 is shown as "--".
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
            // Lower or equal stress counts as good, so changeUp is true when diff <= 0.
            val diff = (curAvg - prevAvg).toInt()
            "较上$period_label ${if (diff >= 0) "+" else ""}${diff}分" to (diff <= 0)
        } else "" to null

        val sparkline = sparklinePoints(period, days, historical) { it.stressIndex?.toFloat() }
        return ZhijiMetric(
            label = "压力指数",
            value = value,
            unit = "分",
            changeText = comparison,
            changeUp = trendUp,
            points = sparkline,
            color = Color(0xFFFF8C42),
            icon = "stress"
        )
    }

    private fun computeStepsMetric(
        period: ZhijiPeriod,
        days: Pair<Long, Long>,
        historical: List<DailyHealthDataEntity>
    ): ZhijiMetric {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        // Uses calendar ranges rather than the days window; the previous range is the whole
        // previous calendar period.
        val (curStart, curEnd) = periodDateRange(period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)

        val curSteps = dailyMaxStepsInDateRange(curStart, curEnd, historical, zone)
        val prevSteps = dailyMaxStepsInDateRange(prevStart, prevEnd, historical, zone)

        // A single day shows that day's steps; longer periods show the daily average
        val curSum = when (period) {
            // Daily maxima of 8000 and 10000, with a third day missing, average to 9000 in the
            // week view. DAY shows today's maximum only.
            ZhijiPeriod.DAY -> curSteps.firstOrNull()?.toFloat() ?: 0f
            else -> if (curSteps.isEmpty()) 0f else curSteps.average().toFloat()
        }
        val prevSum = when (period) {
            ZhijiPeriod.DAY -> prevSteps.firstOrNull()?.toFloat() ?: 0f
            else -> if (prevSteps.isEmpty()) 0f else prevSteps.average().toFloat()
        }

        val period_label = periodLabel(period)
        val value = if (curSum > 0f) "${curSum.toInt()}" else "--"
        val (comparison, trendUp) = if (curSum > 0 && prevSum > 0) {
            val diff = (curSum - prevSum).toInt()
            "较上$period_label ${if (diff >= 0) "+" else ""}${diff}步" to (diff >= 0)
        } else "" to null

        val sparkline = stepsSparklinePoints(period, days, historical, today, zone)
        // This label is overwritten by applyPeriodMetricLabels when the card goes through
        // buildAllMetrics.
        return ZhijiMetric(
            label = if (period == ZhijiPeriod.DAY) "步数" else "平均步数",
            value = value,
            unit = "步",
            changeText = comparison,
            changeUp = trendUp,
            points = sparkline,
            color = Color(0xFF4A90D9),
            icon = "steps"
        )
    }

    /**
     * Colors for server metric ids, matching the local cards with the same icon; temperature and
     * stress share one color.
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
     * Maps server ids to the local icon keys, so buildAllMetrics can swap in the local sleep,
     * steps and blood cards. Unknown ids get "circle", which has no label mapping and shows the
     * key itself.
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
