package com.bellavia.ring.ui.screens

import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.network.BackendApiClient
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

object ZhijiDataEngine {
    private val gson = Gson()

    fun buildWellnessReview(
        period: ZhijiPeriod,
        today: LocalDate,
        apiWellness: WellnessReviewData?,
    ): WellnessReviewData {
        val local = computeWellnessReviewFromLocal(period, today)
        if (apiWellness == null) return local
        // API 返回空数据时回退本地
        if (apiWellness.total == 0 && apiWellness.prevTotal == 0) {
            return if (local.total > 0 || local.prevTotal > 0) local else apiWellness
        }
        return mergeWellnessReview(apiWellness, local)
    }

    suspend fun hydrateWellnessCheckinData(token: String?, today: LocalDate = LocalDate.now()) {
        AppState.restoreTcmFromCache()
        // The Monday of this week is at most six days back, so it always falls in the current or
        // the previous month. The linked set collapses that duplicate and keeps the load order.
        val monthsToLoad = linkedSetOf(
            YearMonth.from(today),
            YearMonth.from(today.minusMonths(1)),
            YearMonth.from(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))),
        )
        val currentYm = YearMonth.from(today)
        val prevYm = YearMonth.from(today.minusMonths(1))

        for (ym in monthsToLoad) {
            val data = parseWellnessMonthCache(ym.year, ym.monthValue)
            when (ym) {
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

        // Without a token, only the cached month data and cached tasks get loaded.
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
                val startDate = "${ym.year}-${ym.monthValue.toString().padStart(2, '0')}-01"
                // lengthOfMonth follows leap years, so February gives day 28 or 29. Month and day
                // are padded to two digits, e.g. month 3 becomes "03".
                val endDate = "${ym.year}-${ym.monthValue.toString().padStart(2, '0')}-${ym.lengthOfMonth().toString().padStart(2, '0')}"
                val resp = BackendApiClient.get(
                    "/api/wellness/tasks",
                    mapOf("startDate" to startDate, "endDate" to endDate),
                    token
                )
                if (resp.code == 0 && resp.data != null) {
                    val json = org.json.JSONObject(gson.toJson(resp.data))
                    // A month with no byDate is skipped without touching its cache entry or
                    // AppState, so the cached copy stays in place.
                    val byDate = json.optJSONObject("byDate") ?: continue
                    val monthData = parseWellnessByDateJson(byDate)
                    val monthMap = monthMapFromByDate(monthData, ym.year, ym.monthValue)
                    // The raw response is cached so that parseWellnessMonthCache can rebuild this
                    // month offline.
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
                // The completed IDs are replaced even when empty, so a successful response with no
                // IDs clears them for today.
                AppState.wellnessCompletedTaskIds = todaySet
                AppState.wellnessCompletedForDate = todayStr
                com.bellavia.ring.data.LocalCache.put("wellness_tasks_$todayStr", json2.toString())
                // Update today's entry in wellness month data
                if (todaySet.isNotEmpty()) {
                    // This builds a new map and assigns it back instead of mutating the stored
                    // one.
                    val map = AppState.wellnessMonthData.toMutableMap()
                    map[today.dayOfMonth] = todaySet
                    AppState.wellnessMonthData = map
                }
            }
        } catch (_: Exception) {}
    }

    private fun isNormalOrganLabel(diag: String): Boolean =
        diag.contains("正常") || diag.contains("平和")

    // 空映射或全部评分不大于 0 时视为无效
    private fun validScoreMap(scores: Map<String, Float>?): Map<String, Float>? {
        val m = scores ?: return null
        return if (m.isNotEmpty() && m.values.any { it > 0f }) m else null
    }

    /**
     * The bare organ name is tried before the same name with the 系统 suffix.
     */
    private fun organMapScore(scores: Map<String, Float>?, organ: String): Float? {
        return scores?.get(organ)
            ?: scores?.get("${organ}系统")
    }

    private fun organMapDiag(diags: Map<String, String>?, organ: String): String {
        return diags?.get(organ)?.takeIf { it.isNotEmpty() }
            ?: diags?.get("${organ}系统")?.takeIf { it.isNotEmpty() }
            ?: ""
    }

    /**
     * Stripping the suffix from "系统" itself would leave an empty string, so the original name is
     * kept instead.
     */
    private fun normalizeOrganTrendName(name: String): String {
        val base = name.removeSuffix("系统")
        return base.ifEmpty { name }
    }
}
