/*
 * Turns a per-day JSON trend of organ syndromes into 0–100 style scores for a day, week or month
 * period and for the period before it. Raw entries are reduced to one first-listed syndrome per
 * organ per date, and month/day bucket labels are given years and inclusive date ranges relative
 * to a supplied today. Buckets are then split into current and previous sets, a primary syndrome
 * is chosen per organ, and its occurrences inside the bucket window are counted and mapped to a
 * score. When no buckets apply, fixed fallback windows derived from the same today are used
 * instead.
 */
package com.bellavia.ring.ui.screens

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

/**
 * 按证型出现频率换算各时间段每脏腑分数。
 * 在规定时间段内，无异常（正常/平和）→100；频率 1 次→95，14 次→60，之间按线性递减。
 */
object ZhijiSyndromeFrequencyScore {
    const val SCORE_NORMAL = 100f
    const val SCORE_SINGLE = 95f
    const val SCORE_MAX_COUNT = 60f
    /**
     * Count at which the score bottoms out; it is also the upper clamp in scoreForCount.
     */
    const val MAX_WEEKLY_COUNT = 14

    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE

    fun isNormalSyndrome(syndrome: String): Boolean {
        // Substring match, so any syndrome text containing either marker counts as normal, not
        // only exact matches.
        return syndrome.contains("正常") || syndrome.contains("平和")
    }

    /**
     * 单证、频率 n 次 → 分数。
     * n=1 → 95，n=14 → 60；1 与 14 之间线性递减，超 14 仍为 60。
     */
    fun scoreForCount(count: Int): Float {
        // Counts of zero or below are treated as 1 and counts above 14 as 14.
        val n = count.coerceIn(1, MAX_WEEKLY_COUNT)
        // Float arithmetic, so no integer truncation: n=7 gives 95 - 35*6/13 ≈ 78.85, and n=14
        // gives exactly 60.
        return SCORE_SINGLE - (SCORE_SINGLE - SCORE_MAX_COUNT) * (n - 1) / (MAX_WEEKLY_COUNT - 1)
    }

    /** 正常者豁免 100；任意异常证型单证 95。 */
    fun scoreForSyndrome(syndrome: String?, count: Int): Float? {
        // Blank or null syndrome means no score (null), whatever the count.
        val s = syndrome?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (isNormalSyndrome(s)) return SCORE_NORMAL
        // A non-normal syndrome that never occurs in the window still scores 95, not 100.
        if (count <= 0) return SCORE_SINGLE
        return scoreForCount(count)
    }

    fun appearancePeriodLabel(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "今日"
        ZhijiPeriod.WEEK -> "本周"
        ZhijiPeriod.MONTH -> "本月"
    }

    /**
     * One dated day of trend data; only organs that had at least one non-blank syndrome are
     * present in the map.
     */
    data class TrendEntry(
        val date: LocalDate,
        /** 脏腑内部名 → 首个证型 */
        val organPrimary: Map<String, String>
    )

    /**
     * Start and end are both inclusive, and end is never after the today used when parsing.
     */
    data class TrendBucket(
        val label: String,
        val startDate: LocalDate,
        val endDate: LocalDate
    )

    data class OrganSyndromeStats(
        /** 日：时段内最近的证型；周/月：时段内出现最多的证型；无则为 null */
        val primarySyndrome: String?,
        /** 主证型在所选时段内的累计次数 */
        val appearanceCount: Int
    )

    /**
     * Expects an "entries" array of objects carrying an ISO "date" and an "organs" array whose
     * items have "name" and "syndromes". Entries with a missing or unparsable date or no organs
     * are skipped. Entries with duplicate dates are kept separately and are counted once each
     * later.
     */
    fun parseTrendEntries(raw: JSONObject?): List<TrendEntry> {
        if (raw == null) return emptyList()
        val arr = raw.optJSONArray("entries") ?: return emptyList()
        val out = mutableListOf<TrendEntry>()
        for (i in 0 until arr.length()) {
            val ent = arr.getJSONObject(i)
            val dateStr = ent.optString("date")
            if (dateStr.isEmpty()) continue
            val date = runCatching { LocalDate.parse(dateStr, dateFmt) }.getOrNull() ?: continue
            val organs = ent.optJSONArray("organs") ?: continue
            val primary = mutableMapOf<String, String>()
            for (j in 0 until organs.length()) {
                val o = organs.getJSONObject(j)
                // Organ keys are stored in this normalized form, so callers must pass organ names
                // the same way to get matches.
                val name = normalizeOrganName(o.optString("name"))
                if (name.isEmpty()) continue
                val syn = o.optJSONArray("syndromes")
                if (syn == null || syn.length() == 0) continue
                val s = syn.optString(0).trim()
                // Only the first syndrome counts; a repeated organ name in the same entry
                // overwrites the earlier one.
                if (s.isNotEmpty()) primary[name] = s
            }
            if (primary.isNotEmpty()) out.add(TrendEntry(date, primary))
        }
        return out
    }

    /**
     * Builds inclusive ranges from "bucketLabels". Granularity defaults to "week".
     */
    fun parseTrendBuckets(apiTrend: JSONObject?, today: LocalDate = LocalDate.now()): List<TrendBucket> {
        if (apiTrend == null) return emptyList()
        val labels = apiTrend.optJSONArray("bucketLabels") ?: return emptyList()
        if (labels.length() == 0) return emptyList()
        val granularity = apiTrend.optString("granularity", "week")
        // If any label fails to parse, the whole result is empty rather than partial.
        val starts = resolveBucketStartDates(labels, today) ?: return emptyList()
        val out = ArrayList<TrendBucket>(starts.size)
        for (i in starts.indices) {
            val start = starts[i]
            val end = when (granularity) {
                "day" -> start
                else -> {
                    val next = starts.getOrNull(i + 1)
                    // For week-style buckets, each bucket ends the day before the next one starts.
                    // The last bucket is given seven days.
                    next?.minusDays(1) ?: start.plusDays(6)
                }
            }
            // Clamping keeps a still-running bucket from reaching past today while never letting
            // end fall before start. For example, a last bucket that started two days ago ends
            // today.
            val clampedEnd = minOf(end, today).coerceAtLeast(start)
            out.add(TrendBucket(labels.optString(i), start, clampedEnd))
        }
        return out
    }

    /**
     * Returns the current-period buckets first and the previous-period buckets second. Either list
     * may be empty.
     */
    fun selectTrendBucketsForPeriod(
        buckets: List<TrendBucket>,
        period: ZhijiPeriod,
        today: LocalDate = LocalDate.now()
    ): Pair<List<TrendBucket>, List<TrendBucket>> {
        if (buckets.isEmpty()) return emptyList<TrendBucket>() to emptyList()
        return when (period) {
            ZhijiPeriod.DAY -> {
                val yesterday = today.minusDays(1)
                val thisDay = buckets.filter { coversDate(it, today) }
                // If no bucket covers today, the last bucket stands in. With a single bucket, the
                // previous list then ends up empty because index -1 yields null.
                val thisBuckets = thisDay.ifEmpty { buckets.lastOrNull()?.let { listOf(it) } ?: emptyList() }
                val prevBuckets = buckets.filter { coversDate(it, yesterday) }.ifEmpty {
                    buckets.getOrNull(buckets.size - 2)?.let { listOf(it) } ?: emptyList()
                }
                thisBuckets to prevBuckets
            }
            ZhijiPeriod.WEEK -> {
                // Uses the Monday-to-Sunday calendar week containing today, so the range can
                // extend past today.
                val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val sunday = monday.plusDays(6)
                val thisBuckets = buckets.filter { overlapsRange(monday, sunday, it) }.ifEmpty {
                    buckets.lastOrNull()?.let { listOf(it) } ?: emptyList()
                }
                val prevMonday = monday.minusWeeks(1)
                val prevSunday = prevMonday.plusDays(6)
                val prevBuckets = buckets.filter { overlapsRange(prevMonday, prevSunday, it) }.ifEmpty {
                    buckets.getOrNull(buckets.size - 2)?.let { listOf(it) } ?: emptyList()
                }
                thisBuckets to prevBuckets
            }
            ZhijiPeriod.MONTH -> {
                val monthStart = today.withDayOfMonth(1)
                // Month has no last-bucket fallback: when nothing overlaps, the list is empty and
                // callers use their own fallback windows.
                val prevMonthStart = today.minusMonths(1).withDayOfMonth(1)
                val prevMonthEnd = today.minusMonths(1).withDayOfMonth(today.minusMonths(1).lengthOfMonth())
                buckets.filter { overlapsRange(monthStart, today, it) } to
                    buckets.filter { overlapsRange(prevMonthStart, prevMonthEnd, it) }
            }
        }
    }

    /**
     * For DAY, picks the most recent syndrome in the bucket window. For WEEK and MONTH, it picks
     * the most frequent one. The count is occurrences of that exact syndrome within the window.
     */
    fun resolveOrganSyndromeStats(
        period: ZhijiPeriod,
        organ: String,
        entries: List<TrendEntry>,
        periodBuckets: List<TrendBucket>,
        summaryLatestSyndrome: String?
    ): OrganSyndromeStats {
        val window = bucketDateRange(periodBuckets)
        if (window != null) {
            val (start, end) = window
            when (period) {
                ZhijiPeriod.DAY -> {
                    latestSyndromeInRange(entries, organ, start, end)?.let { syndrome ->
                        return OrganSyndromeStats(syndrome, countInWindow(entries, organ, syndrome, start, end))
                    }
                }
                ZhijiPeriod.WEEK, ZhijiPeriod.MONTH -> {
                    mostFrequentSyndromeInRange(entries, organ, start, end)?.let { top ->
                        return OrganSyndromeStats(top.first, top.second)
                    }
                }
            }
        }
        // Only MONTH falls back to the summary syndrome. DAY and WEEK report no syndrome when the
        // window holds none.
        if (period == ZhijiPeriod.DAY || period == ZhijiPeriod.WEEK) {
            return OrganSyndromeStats(null, 0)
        }
        summaryLatestSyndrome?.trim()?.takeIf { it.isNotEmpty() }?.let { summary ->
            if (window == null) return OrganSyndromeStats(summary, 0)
            return OrganSyndromeStats(summary, countInWindow(entries, organ, summary, window.first, window.second))
        }
        return OrganSyndromeStats(null, 0)
    }

    /** 当前周期得分；无主证型时返回 null。 */
    fun scoreForPeriod(
        period: ZhijiPeriod,
        today: LocalDate,
        entries: List<TrendEntry>,
        organ: String,
        primarySyndrome: String?,
        periodBuckets: List<TrendBucket>
    ): Float? {
        val syndrome = primarySyndrome?.trim().orEmpty()
        if (syndrome.isEmpty()) return null
        if (isNormalSyndrome(syndrome)) return SCORE_NORMAL
        return when (period) {
            ZhijiPeriod.DAY, ZhijiPeriod.WEEK -> {
                // Without buckets, DAY counts only today, and WEEK counts the seven days ending
                // today.
                val window = bucketDateRange(periodBuckets) ?: dayWeekFallbackRange(period, today)
                val count = countInWindow(entries, organ, syndrome, window.first, window.second)
                scoreForSyndrome(syndrome, count)
            }
            ZhijiPeriod.MONTH -> {
                val window = bucketDateRange(periodBuckets) ?: (today.withDayOfMonth(1) to today)
                // Month windows are cut into 7-day chunks from the window start, not calendar
                // weeks, and the chunk scores are averaged. For example, a 10-day window with 3
                // hits in the first chunk and none in the 3-day remainder gives (89.62 + 95) / 2 ≈
                // 92.31.
                val weeks = splitIntoWeeks(window.first, window.second)
                if (weeks.isEmpty()) return SCORE_SINGLE
                weeks.mapNotNull { (start, end) ->
                    scoreForSyndrome(syndrome, countInWindow(entries, organ, syndrome, start, end))
                }.takeIf { it.isNotEmpty() }?.average()?.toFloat() ?: SCORE_SINGLE
            }
        }
    }

    /** 上一周期得分；无主证型或无可用时段时返回 null。 */
    fun prevScoreForPeriod(
        period: ZhijiPeriod,
        today: LocalDate,
        entries: List<TrendEntry>,
        organ: String,
        primarySyndrome: String?,
        prevBuckets: List<TrendBucket>
    ): Float? {
        val syndrome = primarySyndrome?.trim().orEmpty()
        if (syndrome.isEmpty()) return null
        if (isNormalSyndrome(syndrome)) return SCORE_NORMAL
        return when (period) {
            ZhijiPeriod.DAY, ZhijiPeriod.WEEK -> {
                // Fallback is yesterday for DAY, or the seven days from 13 to 7 days ago for WEEK,
                // which sits just before the current-week fallback.
                val window = bucketDateRange(prevBuckets) ?: prevDayWeekFallbackRange(period, today)
                val count = countInWindow(entries, organ, syndrome, window.first, window.second)
                scoreForSyndrome(syndrome, count)
            }
            ZhijiPeriod.MONTH -> {
                val window = bucketDateRange(prevBuckets) ?: run {
                    // The day before the first of this month is the last day of the previous
                    // month, so the fallback covers that whole month.
                    val prevEnd = today.withDayOfMonth(1).minusDays(1)
                    prevEnd.withDayOfMonth(1) to prevEnd
                }
                val weeks = splitIntoWeeks(window.first, window.second)
                if (weeks.isEmpty()) return null
                weeks.mapNotNull { (start, end) ->
                    scoreForSyndrome(syndrome, countInWindow(entries, organ, syndrome, start, end))
                }.takeIf { it.isNotEmpty() }?.average()?.toFloat()
            }
        }
    }

    /**
     * Both bounds are inclusive, and matching uses exact string equality against the stored first
     * syndrome.
     */
    fun countInWindow(
        entries: List<TrendEntry>,
        organ: String,
        targetSyndrome: String,
        start: LocalDate,
        end: LocalDate
    ): Int = entries.count { ent ->
        !ent.date.isBefore(start) && !ent.date.isAfter(end) &&
            ent.organPrimary[organ] == targetSyndrome
    }

    /**
     * Returns consecutive 7-day pairs starting at start, with the last pair cut at end. For
     * example, a 10-day range gives [start, start+6] and [start+7, end].
     */
    fun splitIntoWeeks(start: LocalDate, end: LocalDate): List<Pair<LocalDate, LocalDate>> {
        if (end.isBefore(start)) return emptyList()
        val out = mutableListOf<Pair<LocalDate, LocalDate>>()
        var cur = start
        while (!cur.isAfter(end)) {
            val weekEnd = cur.plusDays(6).let { if (it.isAfter(end)) end else it }
            out.add(cur to weekEnd)
            cur = cur.plusDays(7)
        }
        return out
    }

    /**
     * Spans from the earliest start to the latest end, so gaps between non-adjacent buckets fall
     * inside the window.
     */
    fun bucketDateRange(buckets: List<TrendBucket>): Pair<LocalDate, LocalDate>? {
        if (buckets.isEmpty()) return null
        val start = buckets.minOf { it.startDate }
        val end = buckets.maxOf { it.endDate }
        return start to end
    }

    private fun normalizeOrganName(name: String): String =
        name.removeSuffix("系统").trim()

    private fun coversDate(bucket: TrendBucket, date: LocalDate): Boolean =
        !date.isBefore(bucket.startDate) && !date.isAfter(bucket.endDate)

    /**
     * True when the bucket shares at least one day with the inclusive range.
     */
    private fun overlapsRange(start: LocalDate, end: LocalDate, bucket: TrendBucket): Boolean =
        !bucket.endDate.isBefore(start) && !bucket.startDate.isAfter(end)

    private fun latestSyndromeInRange(
        entries: List<TrendEntry>,
        organ: String,
        start: LocalDate,
        end: LocalDate
    ): String? = entries.asSequence()
        .filter { !it.date.isBefore(start) && !it.date.isAfter(end) }
        .sortedByDescending { it.date }
        .mapNotNull { ent -> ent.organPrimary[organ]?.takeIf { it.isNotEmpty() } }
        .firstOrNull()

    /**
     * Returns the trimmed syndrome with the highest count in the inclusive range, together with
     * that count, or null when the organ never appears.
     */
    private fun mostFrequentSyndromeInRange(
        entries: List<TrendEntry>,
        organ: String,
        start: LocalDate,
        end: LocalDate
    ): Pair<String, Int>? {
        val counts = LinkedHashMap<String, Int>()
        val latestDate = HashMap<String, LocalDate>()
        for (ent in entries) {
            if (ent.date.isBefore(start) || ent.date.isAfter(end)) continue
            val syndrome = ent.organPrimary[organ]?.trim().orEmpty()
            if (syndrome.isEmpty()) continue
            counts[syndrome] = (counts[syndrome] ?: 0) + 1
            if (latestDate[syndrome] == null || ent.date.isAfter(latestDate[syndrome]!!)) {
                latestDate[syndrome] = ent.date
            }
        }
        if (counts.isEmpty()) return null
        val maxCount = counts.values.max()
        // 次数相同时取最近出现的证型
        return counts.entries
            .filter { it.value == maxCount }
            .maxByOrNull { latestDate[it.key] ?: LocalDate.MIN }
            ?.let { it.key to maxCount }
    }

    private fun dayWeekFallbackRange(period: ZhijiPeriod, today: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
        ZhijiPeriod.DAY -> today to today
        else -> today.minusDays(6) to today
    }

    private fun prevDayWeekFallbackRange(period: ZhijiPeriod, today: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
        ZhijiPeriod.DAY -> today.minusDays(1) to today.minusDays(1)
        else -> today.minusDays(13) to today.minusDays(7)
    }

    /**
     * Labels carry no year. The last label is placed in today's year, or in the year before if
     * that would be after today. Each earlier label takes the year of the date following it,
     * stepping back a year when it would not be strictly earlier. For example, a December label
     * followed by a January one puts December in the prior year.
     */
    private fun resolveBucketStartDates(labels: JSONArray, today: LocalDate): List<LocalDate>? {
        val monthDays = ArrayList<Pair<Int, Int>>()
        for (i in 0 until labels.length()) {
            monthDays.add(parseMonthDay(labels.optString(i)) ?: return null)
        }
        if (monthDays.isEmpty()) return null
        val (lastMonth, lastDay) = monthDays.last()
        var year = today.year
        var lastDate = LocalDate.of(year, lastMonth, lastDay)
        if (lastDate.isAfter(today)) {
            year -= 1
            lastDate = LocalDate.of(year, lastMonth, lastDay)
        }
        // Dates are inserted at the front, so the first element is always the later neighbour of
        // the label being resolved.
        val dates = MutableList(1) { lastDate }
        // 由后向前推算年份：不早于后一项的日期归入前一年
        for (i in monthDays.size - 2 downTo 0) {
            val (month, day) = monthDays[i]
            var candidate = LocalDate.of(dates.first().year, month, day)
            if (!candidate.isBefore(dates.first())) {
                candidate = LocalDate.of(dates.first().year - 1, month, day)
            }
            dates.add(0, candidate)
        }
        return dates
    }

    /**
     * Accepts only "month/day" with two numeric parts, month 1–12 and day 1–31, and returns null
     * for anything else.
     */
    private fun parseMonthDay(label: String): Pair<Int, Int>? {
        val parts = label.trim().split("/")
        if (parts.size != 2) return null
        val month = parts[0].toIntOrNull() ?: return null
        val day = parts[1].toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null
        return month to day
    }
}
