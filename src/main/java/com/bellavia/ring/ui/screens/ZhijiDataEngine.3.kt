package com.bellavia.ring.ui.screens

import com.google.gson.Gson
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.network.BackendApiClient
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

object ZhijiDataEngine {

    private val gson = Gson()

    // ── Wellness 计算 ─────────────────────────────────────────────────────────────

    private fun aggregateWellnessEntries(entries: List<WellnessLogEntry>): WellnessReviewData {
        val taskCount = mutableMapOf<String, Int>()
        val taskTitle = mutableMapOf<String, String>()
        val taskTag = mutableMapOf<String, String>()
        var smallCnt = 0
        var dailyCnt = 0
        var deepCnt = 0
        entries.forEach { e ->
            val tag = wellnessTagForEntry(e)
            // Tags outside these three still count in total and top3.
            when (tag) { "轻养" -> smallCnt++; "日养" -> dailyCnt++; "深养" -> deepCnt++ }
            taskCount[e.taskId] = (taskCount[e.taskId] ?: 0) + 1
            taskTitle[e.taskId] = resolveTaskMeta(e.taskId)?.first ?: e.title
            taskTag[e.taskId] = tag
        }
        // Ties keep first-seen order, since the sort is stable and mutableMapOf keeps insertion
        // order.
        val top3 = taskCount.entries.sortedByDescending { it.value }.take(3).map {
            Triple(taskTitle[it.key] ?: it.key, taskTag[it.key] ?: "", it.value)
        }
        val total = entries.size
        return WellnessReviewData(smallCnt, dailyCnt, deepCnt, total, 0, top3, wellnessMotivation(total))
    }

    private fun wellnessTaskIdsFromSummaryJson(json: JSONObject): Set<String> {
        val ids = mutableSetOf<String>()
        json.optJSONArray("top3")?.let { arr ->
            for (idx in 0 until arr.length()) {
                // Empty or missing taskIds are dropped. A non-object element throws.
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

    /**
     * A syndrome is skipped only when every requested task of it resolves and its list is cached.
     * Any failure is swallowed, so the caller's lookups may still miss.
     */
    private suspend fun prefetchSyndromeTaskCaches(token: String, taskIds: Set<String>) {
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
                    // The raw list is cached even when it has no "tasks" array. Then no details
                    // are stored.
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
        if (top3.isEmpty()) return top3
        // taskIds must line up with top3 by index. Only rows with an empty tag are filled in.
        return top3.mapIndexed { i, (name, tag, count) ->
            val tid = taskIds.getOrNull(i)
            if (tag.isNotEmpty()) Triple(name, tag, count)
            else {
                val meta = tid?.let { resolveTaskMeta(it) }
                Triple(meta?.first ?: name, meta?.second.orEmpty(), count)
            }
        }
    }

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

    private fun datesForPrevPeriod(period: ZhijiPeriod, today: LocalDate): List<LocalDate> {
        val dates = mutableListOf<LocalDate>()
        when (period) {
            ZhijiPeriod.DAY -> dates.add(today.minusDays(1))
            // A rolling seven days from today-13 to today-7, not the calendar week before the
            // current Monday-aligned one.
            ZhijiPeriod.WEEK -> { for (i in 0 until 7) dates.add(today.minusDays(7L + i)) }
            ZhijiPeriod.MONTH -> {
                // minusMonths clamps the day, e.g. 31 March becomes the end of February, and only
                // the month is used.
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
     * 0 records, 1..15, 16..25 and 26 or more each get their own text.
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
        // Each date adds one per task id returned for it. The daily check-in is left out of every
        // count.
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

        // total may exceed the tag sum when some tags are unknown.
        val total = currentTaskCount.values.sum()
        val prevTotal = prevTaskCount.values.sum()

        return WellnessReviewData(smallCnt, dailyCnt, deepCnt, total, prevTotal, top3, wellnessMotivation(total))
    }

    /**
     * The API result is kept unless the local one carries more data. Signal is total + prevTotal +
     * the three tag counts, so local wins on a higher signal, when the API has no records but
     * local does, or when the API has records with no tags while local has tags.
     */
    private fun mergeWellnessReview(api: WellnessReviewData, local: WellnessReviewData): WellnessReviewData {
        val apiTagSum = wellnessTagCountSum(api)
        val localTagSum = wellnessTagCountSum(local)
        val apiSignal = api.total + api.prevTotal + apiTagSum
        val localSignal = local.total + local.prevTotal + localTagSum
        val preferApi = when {
            localSignal > apiSignal -> false
            api.total == 0 && local.total > 0 -> false
            api.total > 0 && apiTagSum == 0 && localTagSum > 0 -> false
            else -> true
        }
        val primary = if (preferApi) api else local
        val fallback = if (preferApi) local else api
        // Totals take the larger side no matter which is primary, so the motivation text can come
        // from a total the primary never reported.
        val mergedTotal = maxOf(api.total, local.total)
        val mergedPrevTotal = maxOf(api.prevTotal, local.prevTotal)

        // Each tag count falls back on its own, so the result can mix API and local counts.
        fun pickTagCount(primaryCount: Int, fallbackCount: Int): Int =
            if (primaryCount > 0) primaryCount else fallbackCount

        val mergedSmall = pickTagCount(primary.lightCount, fallback.lightCount)
        val mergedDaily = pickTagCount(primary.dailyCount, fallback.dailyCount)
        val mergedDeep = pickTagCount(primary.deepCount, fallback.deepCount)
        val mergedTop3 = if (primary.top3.isNotEmpty()) primary.top3 else fallback.top3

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

}
