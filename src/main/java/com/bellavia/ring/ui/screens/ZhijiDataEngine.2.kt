package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

object ZhijiDataEngine {

    private val wellnessTags = setOf("轻养", "日养", "深养")

    /**
     * Lookup order is the cached task detail, then in-memory syndrome tasks, then the cached task
     * list of the syndrome inferred from the id. Null only when all three miss.
     */
    private fun resolveTaskMeta(taskId: String): Pair<String, String>? {
        LocalCache.get("wellness_task_detail_$taskId")?.let { raw ->
            try {
                val o = JSONObject(raw)
                val title = o.optString("title", taskId)
                val tag = o.optString("tag", "")
                // Title falls back to the id, so a cached detail is skipped only when both the
                // stored title and the tag are empty strings.
                if (title.isNotEmpty()) return title to tag
                if (tag.isNotEmpty()) return title to tag
            } catch (_: Exception) {}
        }
        AppState.wellnessSyndromeTasks.firstOrNull { it.id == taskId }?.let {
            return it.title to it.tag
        }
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

    /**
     * "abc_12" gives "abc". Null when there is no underscore, it is the first character, or the
     * suffix is not an integer ("abc_x").
     */
    private fun syndromeFromTaskId(taskId: String): String? {
        val idx = taskId.lastIndexOf('_')
        if (idx <= 0) return null
        val suffix = taskId.substring(idx + 1)
        if (suffix.toIntOrNull() == null) return null
        return taskId.substring(0, idx)
    }

    /** 将包含「轻养/日养/深养」的标签归一为对应的标准档位，其余原样返回（去除首尾空白）。 */
    private fun normalizeWellnessTag(raw: String): String {
        val t = raw.trim()
        // Checked in this order, so a tag containing several tiers maps to the first match here.
        if (t.contains("轻养")) return "轻养"
        if (t.contains("日养")) return "日养"
        if (t.contains("深养")) return "深养"
        return t
    }

    /**
     * The entry's own tag wins if it names a tier, then the task metadata tag. Otherwise the
     * non-blank entry text is kept, else the metadata text.
     */
    private fun resolveTaskTag(taskId: String, fallbackTag: String = ""): String {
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
        val monthDays = buildList {
            for (i in 0 until labels.length()) {
                add(parseWellnessBucketLabel(labels.optString(i)) ?: return null)
            }
        }
        if (monthDays.isEmpty()) return null

        val (lastMonth, lastDay) = monthDays.last()
        // The last label is placed in today's year, or in the previous year if that date is still
        // in the future.
        val anchor = LocalDate.of(today.year, lastMonth, lastDay)
        val resolved = mutableListOf(
            if (anchor.isAfter(today)) LocalDate.of(today.year - 1, lastMonth, lastDay) else anchor,
        )
        for (i in monthDays.size - 2 downTo 0) {
            val (month, day) = monthDays[i]
            // Walking backwards, each label must land strictly before the earliest date resolved
            // so far, else it moves back a year. With today 2024-01-03 and labels 12/25, 1/1, this
            // gives 2023-12-25 and 2024-01-01.
            var date = LocalDate.of(resolved.first().year, month, day)
            if (!date.isBefore(resolved.first())) {
                date = LocalDate.of(resolved.first().year - 1, month, day)
            }
            resolved.add(0, date)
        }
        return resolved
    }

    private fun parseWellnessBucketLabel(label: String): Pair<Int, Int>? {
        val parts = label.trim().split("/")
        if (parts.size != 2) return null
        val month = parts[0].toIntOrNull() ?: return null
        val day = parts[1].toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null
        return month to day
    }

    private fun parseWellnessBucketDate(raw: String): LocalDate? {
        if (raw.isEmpty()) return null
        return runCatching { LocalDate.parse(raw) }.getOrNull()
    }

    private fun parseWellnessBuckets(
        arr: JSONArray,
        granularity: String = "week",
        bucketLabels: JSONArray? = null,
        today: LocalDate = LocalDate.now(),
    ): List<WellnessBucket> {
        // Without separate labels, each bucket's own label is used, so indexes line up with arr.
        val labelsForResolution = bucketLabels ?: JSONArray().also { labels ->
            for (i in 0 until arr.length()) {
                labels.put(arr.getJSONObject(i).optString("label"))
            }
        }
        val resolvedStarts = resolveWellnessBucketStartDates(labelsForResolution, today)
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val entriesArr = o.optJSONArray("entries") ?: JSONArray()
                val entries = buildList {
                    for (j in 0 until entriesArr.length()) {
                        val e = entriesArr.getJSONObject(j)
                        val taskId = e.optString("taskId")
                        // Blank ids and the daily check-in are never counted as wellness entries.
                        if (taskId.isEmpty() || taskId == "daily_checkin") continue
                        add(
                            WellnessLogEntry(
                                taskId = taskId,
                                taskTitle = e.optString("title", taskId),
                                tag = e.optString("tag", ""),
                                date = parseWellnessBucketDate(e.optString("date")),
                            ),
                        )
                    }
                }
                // An explicit startDate overrides the label-derived one.
                val startDate = parseWellnessBucketDate(o.optString("startDate"))
                    ?: resolvedStarts?.getOrNull(i)
                val rawEnd = parseWellnessBucketDate(o.optString("endDate"))
                // The value is the inclusive last day: the day before the next bucket starts, or
                // start+6 for the final week bucket. It is clamped to today and never before
                // start. With starts 3/4 and 3/11 and today 3/13, the ends are 3/10 and 3/13.
                val endDate = rawEnd ?: startDate?.let { start ->
                    val exclusiveEnd = when (granularity) {
                        "day" -> start
                        else -> {
                            val next = resolvedStarts?.getOrNull(i + 1)
                            if (next != null) next.minusDays(1) else start.plusDays(6)
                        }
                    }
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

    private fun wellnessEntryInRange(
        entry: WellnessLogEntry,
        start: LocalDate,
        end: LocalDate,
    ): Boolean {
        val d = entry.date ?: return false
        return !d.isBefore(start) && !d.isAfter(end)
    }

    private fun bucketOverlapsRange(
        bucket: WellnessBucket,
        rangeStart: LocalDate,
        rangeEnd: LocalDate,
    ): Boolean {
        val bs = bucket.startDate
        val be = bucket.endDate
        // Both bounds are inclusive. Without both dates, the bucket matches only if one of its
        // dated entries falls in range.
        if (bs != null && be != null) {
            return !be.isBefore(rangeStart) && !bs.isAfter(rangeEnd)
        }
        return bucket.entries.any { wellnessEntryInRange(it, rangeStart, rangeEnd) }
    }

    private fun bucketCoversDate(bucket: WellnessBucket, date: LocalDate): Boolean =
        bucketOverlapsRange(bucket, date, date)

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
        if (buckets.isEmpty()) return emptyList<WellnessBucket>() to emptyList<WellnessBucket>()
        return when (period) {
            ZhijiPeriod.DAY -> {
                // If nothing covers the date, DAY and WEEK fall back to the last bucket as current
                // and the second-to-last as previous.
                val todayBuckets = buckets.filter { bucketCoversDate(it, today) }
                    .ifEmpty { listOfNotNull(buckets.lastOrNull()) }
                val yesterday = today.minusDays(1)
                val previousBuckets = buckets.filter { bucketCoversDate(it, yesterday) }
                    .ifEmpty {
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
                // The current month runs only up to today. MONTH has no fallback for the previous
                // period, so that list can be empty.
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
        val normalized = normalizeWellnessTag(entry.tag)
        if (normalized in wellnessTags) return normalized
        // Reached only when the entry tag is not a tier, so resolveTaskTag goes on to the task
        // metadata.
        return resolveTaskTag(entry.taskId, entry.tag)
    }

}
