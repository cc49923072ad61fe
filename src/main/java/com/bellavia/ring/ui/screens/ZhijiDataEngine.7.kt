package com.bellavia.ring.ui.screens

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object ZhijiDataEngine {

    private fun wellnessTagCountSum(data: WellnessReviewData): Int =
        data.lightCount + data.dailyCount + data.deepCount

    // 总数大于 0 但标签计数全为 0 时，用区间内 buckets 的标签计数补齐
    private fun supplementWellnessTagCounts(
        data: WellnessReviewData,
        buckets: List<WellnessBucket>,
        rangeStart: LocalDate?,
        rangeEnd: LocalDate?,
    ): WellnessReviewData {
        // Fill in tag counts only when the total is positive but light, daily and deep are all 0.
        // Otherwise the data is returned as is.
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
        // If the buckets carry no tag counts either, keep the original data rather than overwrite
        // it with zeros.
        if (light + daily + deep == 0) return data
        return data.copy(lightCount = light, dailyCount = daily, deepCount = deep)
    }

    /** 将 buckets 按日期范围聚合（未给范围时全部聚合） */
    private fun aggregateWellnessBuckets(
        selected: List<WellnessBucket>,
        rangeStart: LocalDate? = null,
        rangeEnd: LocalDate? = null,
    ): WellnessReviewData {
        if (selected.isEmpty()) return WellnessReviewData(0, 0, 0, 0, 0, emptyList(), wellnessMotivation(0))
        val entries = selected.flatMap { it.entries }.filter { e ->
            if (rangeStart == null || rangeEnd == null) true
            else wellnessEntryInRange(e, rangeStart, rangeEnd)
        }
        // Entry-level data takes precedence over bucket counters. Bucket tag counts are used only
        // to fill in all-zero tags.
        if (entries.isNotEmpty()) {
            return supplementWellnessTagCounts(
                aggregateWellnessEntries(entries),
                selected,
                rangeStart,
                rangeEnd,
            )
        }
        // Without entries, sum the bucket counters. prevTotal stays 0 and top3 stays empty, so the
        // caller sets them.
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
        val calendarEnd = periodDateRange(period, today).second
        // If the calendar period ends after today, today is used as the end, so days that have not
        // yet come are never counted.
        return minOf(calendarEnd, today)
    }

    private fun aggregateWellnessForPeriod(
        buckets: List<WellnessBucket>,
        period: ZhijiPeriod,
        today: LocalDate,
    ): WellnessReviewData {
        val rangeStart = periodDateRange(period, today).first
        val rangeEnd = currentPeriodEnd(period, today)
        val inRangeEntries = wellnessEntriesInDateRange(buckets, rangeStart, rangeEnd)
        if (inRangeEntries.isNotEmpty()) {
            val agg = aggregateWellnessEntries(inRangeEntries)
            if (wellnessTagCountSum(agg) == 0) {
                return supplementWellnessTagCounts(agg, buckets, rangeStart, rangeEnd)
            }
            return agg
        }
        // No range is passed here, so these buckets are taken whole, including entries and counts
        // that fall outside the period.
        val overlapping = buckets.filter { bucketOverlapsRange(it, rangeStart, rangeEnd) }
        if (overlapping.isNotEmpty()) {
            val agg = aggregateWellnessBuckets(overlapping)
            // A zero total here falls through to the latest-bucket fallback.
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
        // A non-object input, or missing or empty buckets, yields null.
        val dict = raw as? JSONObject ?: return null
        val arr = dict.optJSONArray("buckets") ?: return null
        if (arr.length() == 0) return null
        val granularity = dict.optString("granularity", "week")
        val labelsArr = dict.optJSONArray("bucketLabels")
        val buckets = parseWellnessBuckets(arr, granularity, labelsArr, today)
        val selected = aggregateWellnessForPeriod(buckets, period, today)
        val (prevStart, prevEnd) = prevPeriodDateRange(period, today)
        val prevEntries = wellnessEntriesInDateRange(buckets, prevStart, prevEnd)
        // The previous total tries, in order: entries in the previous range, then the buckets
        // selected for the previous period clipped to that range, then the summed totals of
        // buckets overlapping it.
        val prevTotal = when {
            prevEntries.isNotEmpty() -> aggregateWellnessEntries(prevEntries).total
            else -> {
                val prevBuckets = selectWellnessBucketsForPeriod(buckets, period, today).second
                when {
                    prevBuckets.isNotEmpty() -> aggregateWellnessBuckets(prevBuckets, prevStart, prevEnd).total
                    else -> buckets.filter { bucketOverlapsRange(it, prevStart, prevEnd) }.sumOf { it.total }
                }
            }
        }
        // selected always has prevTotal 0, so it is replaced by the comparison value.
        return selected.copy(prevTotal = prevTotal)
    }

    fun parseWellnessSummary(
        raw: Any?,
        period: ZhijiPeriod = ZhijiPeriod.WEEK,
        today: LocalDate = LocalDate.now(),
    ): WellnessReviewData? {
        val dict = raw as? JSONObject ?: return null
        if (dict.has("buckets")) {
            // A null result becomes an all-zero summary so that re-slicing can still be tried.
            var summary = parseWellnessFromBuckets(raw, period, today)
                ?: WellnessReviewData(0, 0, 0, 0, 0, emptyList(), wellnessMotivation(0))
            // 本期与上期都为 0 时，按周期重新切片 buckets
            if (summary.total == 0 && summary.prevTotal == 0) {
                sliceWellnessRootCountsForPeriod(dict, period, today)?.let { summary = it }
            }
            // An all-zero summary is returned without a top3 lookup.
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
        val arr = dict.optJSONArray("buckets") ?: return null
        if (arr.length() == 0) return null
        val granularity = dict.optString("granularity", "week")
        val labelsArr = dict.optJSONArray("bucketLabels")
        val buckets = parseWellnessBuckets(arr, granularity, labelsArr, today)
        val summary = aggregateWellnessForPeriod(buckets, period, today)
        // Return null when there is nothing to show, so the caller keeps its own result.
        if (summary.total <= 0 && summary.prevTotal <= 0) return null
        return summary
    }

    private fun parseWellnessSummaryFromRoot(dict: JSONObject): WellnessReviewData {
        val top3Arr = dict.optJSONArray("top3") ?: JSONArray()
        // Only the first three items are read. getJSONObject throws if an item is not an object.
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
        // Rebuild tag counts from top3 only when all three are 0 and the total is positive. Items
        // without a taskId are skipped, and resolved tags other than the three known ones are
        // ignored.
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
        // An existing top3 is kept and never overwritten.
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
        // "syndromes" takes precedence over "latestSyndromes". Blank items are dropped after
        // trimming.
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
        // Multiple syndromes are shown joined by "、".
        if (syndromes.isNotEmpty()) return syndromes.joinToString("、")
        val diagnosis = o.optString("diagnosis", "")
        return diagnosis.takeIf { it.isNotEmpty() } ?: ""
    }

    /** 0~1 分 → 0~100 */
    private fun organAvgScore100(o: JSONObject): Float? {
        if (!o.has("avgScore") || o.isNull("avgScore")) return null
        val dev = o.optDouble("avgScore")
        // optDouble yields NaN for non-numeric values, so NaN and non-positive scores map to null.
        // Example: 0.62 becomes 62.0.
        if (dev.isNaN() || dev <= 0.0) return null
        return (dev * 100.0).toFloat()
    }

    private fun organPrevScoreFromHistory(o: JSONObject): Float? {
        val hist = o.optJSONArray("scoreHistory") ?: return null
        // At least two samples are needed, because the last one is not used as the previous score.
        if (hist.length() < 2) return null
        // Scan backward from the second-to-last sample, because the last one is skipped. Null, NaN
        // and non-positive samples are also skipped. Example: [0.5, null, 0.7] gives 50.0.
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
        val dict = raw as? JSONObject ?: return null
        val organsArr = dict.optJSONArray("organs") ?: return null
        if (organsArr.length() == 0) return null
        val trendEntries = ZhijiSyndromeFrequencyScore.parseTrendEntries(dict)
        val allBuckets = ZhijiSyndromeFrequencyScore.parseTrendBuckets(dict, today)
        // Buckets are split into the current period's visible set and the previous period's set.
        // Scores use the current set and previous scores use the previous set.
        val (visibleBuckets, prevVisibleBuckets) =
            ZhijiSyndromeFrequencyScore.selectTrendBucketsForPeriod(allBuckets, period, today)
        val out = mutableListOf<OrganRadarData>()
        for (i in 0 until organsArr.length()) {
            val o = organsArr.getJSONObject(i)
            val rawName = o.optString("name")
            // Organs without a name are skipped.
            if (rawName.isEmpty()) continue
            val name = normalizeOrganTrendName(rawName)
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
            // Only a resolved primary syndrome enables scores and diagnosis. Without one, both
            // scores are null, diagnosis is empty and status is "--".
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
            // The server's shortStatus takes precedence. If it is absent, status is derived from
            // the score, and failing that it is "--".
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
            out.add(
                OrganRadarData(
                    name = name,
                    status = statusOut,
                    topSyndrome = syndrome,
                    avgScore = displayAvg,
                    prevAvgScore = displayPrev,
                    diagnosis = diagnosis,
                    totalScore100 = scoreOut,
                    prevTotalScore100 = prevOut,
                    scoreSamples = topCount,
                ),
            )
        }
        // Return null rather than an empty list when no organ is kept.
        return out.takeIf { it.isNotEmpty() }
    }

}
