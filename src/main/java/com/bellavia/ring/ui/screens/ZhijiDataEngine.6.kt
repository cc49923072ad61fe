package com.bellavia.ring.ui.screens

import com.google.gson.Gson
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient
import org.json.JSONArray
import org.json.JSONObject

object ZhijiDataEngine {
    private val gson = Gson()

    private suspend fun fetchWellnessReviewFromNetwork(
        token: String,
        period: ZhijiPeriod,
        cKey: String,
    ): WellnessReviewData? {
        val resp = BackendApiClient.get(
            "/api/stats/wellness-summary",
            statsQueryParams(period),
            token,
        )
        if (resp.code != 0 || resp.data == null) return null

        val json = JSONObject(gson.toJson(resp.data))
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
        // Organ JSON is cached only if it parses, unlike wellness, which is cached before parsing.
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
        // Without a token no callback is ever invoked.
        if (token == null) return
        val cKey   = "zhiji_stats_v2_${period.apiKey}"
        val nowSec = System.currentTimeMillis() / 1000.0

        // 缓存 30 分钟内有效
        val cachedTs  = LocalCache.get("${cKey}_ts")
        // A missing or unparsable timestamp counts as stale.
        val cacheFresh = cachedTs != null &&
                cachedTs.toDoubleOrNull()?.let { nowSec - it < 1800.0 } == true

        var metrics: List<ZhijiMetric>? =
            if (cacheFresh) {
                parseHealthMetrics(LocalCache.getJSON("${cKey}_metrics"), period)
            } else null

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
        val zeroData = wellness != null && wellness.total == 0 && wellness.prevTotal == 0
        val cachedSummary = LocalCache.getJSON("${cKey}_wellness") as? JSONObject
        val cacheHasSessions = cachedSummary != null && cachedSummary.optInt("total", 0) > 0
        // Refetch for every period except DAY, when no wellness was cached, or when the cached
        // summary has zero sessions in both periods. A failed fetch keeps whatever came from
        // cache.
        if (needRefreshWellness || wellness == null || zeroData || (zeroData && cacheHasSessions)) {
            val fetched = fetchWellnessReviewFromNetwork(token, period, cKey)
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
        if (organs == null || isPlaceholderOrganApiData(organs)) {
            // On a failed fetch the cached or placeholder organs are kept.
            fetchTcmOrganTrendFromNetwork(token, period, cKey)?.let { organs = it }
        }
        // Placeholder organ data is still passed on but does not count as data.
        if (organs != null && !isPlaceholderOrganApiData(organs)) hasData = true
        onOrgans(organs)

        // The timestamp is written only when some section has real data. An all-empty load leaves
        // the cache stale, so the next call goes to the network again.
        if (hasData) LocalCache.put("${cKey}_ts", nowSec.toString())
    }

    // ── 数值解析 ──────────────────────────────────────────────────

    fun parseHealthMetrics(raw: Any?, period: ZhijiPeriod = ZhijiPeriod.WEEK): List<ZhijiMetric>? {
        val json = raw as? JSONObject ?: return null
        val arr  = json.optJSONArray("metrics") ?: return null
        // An empty array returns null, so an empty cached list makes the caller refetch.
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
                // The change is read as an int, so a fraction is truncated. For example, 3 gives
                // "+3" and -5 gives "-5", each followed by changeUnit.
                val chg = obj.optInt("change")
                changePct = "较上$label ${if (chg >= 0) "+" else ""}${chg}${obj.optString("changeUnit", "")}"
                changeUp  = when (obj.optString("changeDirection", "neutral")) { "up" -> true; "down" -> false; else -> null }
            } else {
                changePct = ""
                changeUp  = null
            }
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
        // Items without an id are dropped. If none remain, the result is null rather than an empty
        // list.
        return if (out.isEmpty()) null else out
    }

}
