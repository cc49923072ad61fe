package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import com.bellavia.ring.ui.theme.ZhijiTrendDown
import com.bellavia.ring.ui.theme.ZhijiTrendUp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object ZhijiDataEngine {
    private val gson = Gson()

    private val organList = listOf("肝", "心", "脾", "肺", "肾")

    /**
     * Centres run from high to low, so index 0 is the best tier and must line up with the label
     * order in each organ's entry.
     */
    private val shortStatusTierCenters = listOf(87.5f, 60f, 22.5f)

    /** 取与平均分最接近的档位中心，返回该脏腑对应档位的状态文案 */
    private fun shortStatusFromAvgScore(organ: String, avgScore100: Float): String {
        val labels = organShortStatusMap[organ] ?: return "--"
        // Picks the tier whose centre is nearest; midpoints fall at 73.75 and 41.25, so a 74 maps
        // to tier 0 and a 73 to tier 1. The fallback of 1 is never used because the centre list is
        // non-empty.
        val tierIdx = shortStatusTierCenters.indices.minByOrNull { kotlin.math.abs(avgScore100 - shortStatusTierCenters[it]) } ?: 1
        return labels.getOrElse(tierIdx) { "--" }
    }

    private fun defaultOrganPlaceholder(organ: String) = OrganRadarData(
        name = organ,
        status = "--",
        prevScore = null,
        trendUp = null,
        summary = "",
        aiSummary = null,
        tip = null,
    )

    fun statsQueryParams(period: ZhijiPeriod): Map<String, String> = when (period) {
        ZhijiPeriod.DAY -> mapOf("granularity" to "day", "length" to "7")
        ZhijiPeriod.WEEK -> mapOf("granularity" to "week", "length" to "4")
        ZhijiPeriod.MONTH -> mapOf("granularity" to "week", "length" to "8")
    }

    fun tcmOrganTrendQueryParams(period: ZhijiPeriod): Map<String, String> = when (period) {
        // The DAY period covers 14 days here, compared with 7 for the stats query.
        ZhijiPeriod.DAY -> mapOf("granularity" to "day", "length" to "14")
        ZhijiPeriod.WEEK -> mapOf("granularity" to "week", "length" to "4")
        ZhijiPeriod.MONTH -> mapOf("granularity" to "week", "length" to "8")
    }

    /** 读取本地脏腑分与简报；AppState 中为空时用缓存快照回填。 */
    fun localOrganMaps(): Pair<Map<String, Float>?, Map<String, String>?> {
        val cached = AppState.parseTcmRingAnalysisCache()
        val scores = ZhijiDataEngine.validScoreMap(AppState.tcmOrganAiScores)
            ?: ZhijiDataEngine.validScoreMap(cached?.organScores)
        val diagnoses = AppState.tcmOrganAiDiagnoses?.takeIf { it.isNotEmpty() } ?: cached?.organDiagnoses?.takeIf { it.isNotEmpty() }
        // Backfill only fills an empty AppState field and never overwrites scores or diagnoses
        // already held there.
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
        AppState.restoreTcmFromCache()
        localOrganMaps()
        // Without a token only local and cached data are used.
        if (token == null) return
        try {
            val cloudResp = BackendApiClient.get("/api/tcm/analysis/latest", emptyMap(), token)
            if (cloudResp.code == 0 && cloudResp.data != null) {
                AppState.applyTcmAnalysisJson(JSONObject(gson.toJson(cloudResp.data)), false)
                // Runs a second time so any field the server payload left empty is backfilled from
                // the cache snapshot.
                localOrganMaps()
            }
        } catch (e: Exception) { }
    }

    fun buildOrganData(apiOrgans: List<OrganRadarData>?): List<OrganRadarData> {
        // A list where every organ lacks a display score counts as no data, giving five
        // placeholders in the fixed organ order.
        if (apiOrgans == null || isPlaceholderOrganApiData(apiOrgans)) {
            return organList.map { defaultOrganPlaceholder(it) }
        }
        // On duplicate names the last entry wins; names outside organList are dropped.
        val byName = apiOrgans.associateBy { it.name }
        return organList.map { name ->
            byName[name] ?: defaultOrganPlaceholder(name)
        }
    }

    fun recentWellnessEntries(period: ZhijiPeriod, today: LocalDate = LocalDate.now()): List<WellnessEntry> {
        val fmt = DateTimeFormatter.ofPattern("MM月dd日")
        val cKey = "zhiji_stats_v2_${period.apiKey}"
        val cached = LocalCache.getJSON("${cKey}_wellness") as? JSONObject
        if (cached != null) {
            val arr = cached.optJSONArray("buckets")
            if (arr != null && arr.length() > 0) {
                val gran = cached.optString("granularity", "week")
                val buckets = parseWellnessBuckets(arr, gran, cached.optJSONArray("bucketLabels"), today)
                val (rangeStart, rangeEnd) = periodDateRange(period, today)
                // Clamps the end of the range to today so future days are never included.
                val effectiveEnd = if (rangeEnd <= today) rangeEnd else today
                var entries = wellnessEntriesInDateRange(buckets, rangeStart, effectiveEnd)
                // If nothing falls in the date range, fall back to the buckets chosen for the
                // period.
                if (entries.isEmpty()) {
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
                    // Newest date first.
                    return byDate.entries
                        .sortedByDescending { it.key }
                        .map { (date, tasks) -> WellnessEntry(date.format(fmt), tasks) }
                }
            }
        }
        // With no usable cache, rebuild entries from the task ids for each date, skipping
        // daily_checkin and dates with no tasks.
        return datesForCurrentPeriod(period, today)
            .asReversed()
            .map { d ->
                val taskMetas = taskIdsForDate(d, today).mapNotNull { id ->
                    if (id == "daily_checkin") return@mapNotNull null
                    // An unknown id keeps the id itself as the title, with an empty tag.
                    resolveTaskMeta(id) ?: (id to "")
                }
                if (taskMetas.isEmpty()) null else WellnessEntry(d.format(fmt), taskMetas)
            }
            .filterNotNull()
    }

    fun organStatusColor(score: Float?): Color = when {
        score == null -> ZhijiTextSecondary
        score >= 75f -> ZhijiTrendUp
        score >= 45f -> ZhijiAccent
        else -> ZhijiTrendDown
    }

    fun organTrendText(organ: OrganRadarData, period: ZhijiPeriod): Triple<String, Boolean?, Color> {
        val s = organ.score ?: return Triple("--", null, ZhijiTextSecondary)
        val p = organ.prevScore ?: return Triple("--", null, ZhijiTextSecondary)
        val pp = periodLabel(period)
        // A change must exceed 8 points either way; for example, 70 against 60 is +10 and reads as
        // improved, while exactly ±8 reads as level.
        val delta = s - p
        return when {
            delta > 8f -> Triple("较上$pp 好转", true, ZhijiTrendUp)
            delta < -8f -> Triple("较上$pp 偏弱", false, ZhijiTrendDown)
            else -> Triple("较上$pp 持平", null, ZhijiTextSecondary)
        }
    }

    private suspend fun parseWellnessReviewCached(token: String?, period: ZhijiPeriod, cKey: String): WellnessReviewData? {
        // Returns null when there is no cached wellness JSON; syndrome task caches are prefetched
        // before parsing.
        val cached = LocalCache.getJSON("${cKey}_wellness") as? JSONObject ?: return null
        val syncIds = wellnessTaskIdsFromSummaryJson(cached)
        if (syncIds.isNotEmpty()) {
            prefetchSyndromeTaskCaches(token, syncIds)
        }
        return parseWellnessSummary(cached, period)
    }

}
