/*
 * Provides a current-month fetch and a loader for the month before today. The fetch passes every
 * Compose state holder unchanged to fetchMonthData, with today's year and month as the target. The
 * loader is a suspend function. While prevMonthData is still empty, it fills it from the local
 * cache. It then requests the whole previous month from the server. On success it overwrites
 * prevMonthData and AppState.wellnessPrevMonthData and rewrites the cache. Both the cache and
 * server payloads hold a byDate object, which is reduced to a map from day of month to a set of
 * ids.
 */
package com.bellavia.ring.ui.screens

/** Public wrapper for fetching current month wellness data. */
fun fetchCurrentMonthData(
    scope: kotlinx.coroutines.CoroutineScope,
    today: java.time.LocalDate,
    token: String?,
    calendarYear: androidx.compose.runtime.MutableState<Int>,
    calendarMonth: androidx.compose.runtime.MutableState<Int>,
    viewedMonthData: androidx.compose.runtime.MutableState<Map<Int, Set<String>>>,
    viewedMonthDataYear: androidx.compose.runtime.MutableState<Int>,
    viewedMonthDataMonth: androidx.compose.runtime.MutableState<Int>,
    currentMonthData: androidx.compose.runtime.MutableState<Map<Int, Set<String>>>,
    currentMonthDataYear: androidx.compose.runtime.MutableState<Int>,
    currentMonthDataMonth: androidx.compose.runtime.MutableState<Int>,
    calendarLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // For a today in March, targetMonth is 3 and targetYear is today's year.
    fetchMonthData(
        scope = scope,
        today = today,
        token = token,
        calendarYear = calendarYear,
        calendarMonth = calendarMonth,
        viewedMonthData = viewedMonthData,
        viewedMonthDataYear = viewedMonthDataYear,
        viewedMonthDataMonth = viewedMonthDataMonth,
        currentMonthData = currentMonthData,
        currentMonthDataYear = currentMonthDataYear,
        currentMonthDataMonth = currentMonthDataMonth,
        calendarLoading = calendarLoading,
        targetYear = today.year,
        targetMonth = today.monthValue
    )
}

/** Load previous month wellness data, from the local cache first and then from the server. */
internal suspend fun loadPreviousMonthData(
    today: java.time.LocalDate,
    token: String?,
    prevMonthData: androidx.compose.runtime.MutableState<Map<Int, Set<String>>>
) {
    // Any exception from the cache, the network call or parsing is swallowed. The state then keeps
    // whatever it held before, or what the cache step set.
    try {
        // minusMonths crosses year boundaries: a January today gives month 12 of the prior year,
        // so the key ends in _12 with no zero padding.
        val prev = today.minusMonths(1)
        val cacheKey = "wellness_month_${prev.year}_${prev.monthValue}"
        // cache-first: 如果 prevMonthData 为空，先尝试从本地缓存加载
        if (prevMonthData.value.isEmpty()) {
            // A missing entry skips to the server request. A malformed entry is caught by the
            // inner try, so the server request still runs.
            com.bellavia.ring.data.LocalCache.get(cacheKey)?.let { cached ->
                try {
                    val parsed = org.json.JSONObject(cached)
                    val byDate = parsed.optJSONObject("byDate")
                    if (byDate != null) {
                        val dateMap = mutableMapOf<Int, Set<String>>()
                        val keys = byDate.keys()
                        while (keys.hasNext()) {
                            val dateStr = keys.next()
                            // Only the third dash-separated part is used, so the year and month
                            // inside the key are not checked. For "2024-02-07", day is 7.
                            val parts = dateStr.split("-")
                            if (parts.size != 3) continue
                            val day = parts[2].toIntOrNull() ?: continue
                            val ids = byDate.optJSONArray(dateStr) ?: continue
                            // Dates with a missing or empty array get no entry in the map.
                            if (ids.length() <= 0) continue
                            val set = mutableSetOf<String>()
                            for (i in 0 until ids.length()) {
                                // Empty ids are dropped, and duplicate ids collapse into one set
                                // element.
                                val id = ids.optString(i); if (id.isNotEmpty()) set.add(id)
                            }
                            dateMap[day] = set
                        }
                        // The whole map is replaced rather than merged with earlier contents.
                        prevMonthData.value = dateMap
                        com.bellavia.ring.data.AppState.wellnessPrevMonthData = dateMap
                    }
                } catch (_: Exception) {}
            }
        }
        val prevMonth = today.minusMonths(1)
        val mn = prevMonth.monthValue.toString().padStart(2, '0')
        // lengthOfMonth accounts for leap years: a leap-year February gives 29, so endDate ends in
        // -29.
        val lastDay = java.time.YearMonth.of(prevMonth.year, prevMonth.monthValue).lengthOfMonth()
        val firstDayStr = "${prevMonth.year}-$mn-01"
        val lastDayStr = "${prevMonth.year}-$mn-${lastDay.toString().padStart(2, '0')}"

        val gson = com.google.gson.Gson()
        val resp = com.bellavia.ring.data.network.BackendApiClient.get(
            "/api/wellness/tasks",
            mapOf("startDate" to firstDayStr, "endDate" to lastDayStr),
            token = token
        )
        if (resp.isSuccess && resp.data != null) {
            // resp.data is re-serialised with Gson and parsed as a JSONObject, so it can be walked
            // with the same byDate logic as the cached string.
            val parsed = org.json.JSONObject(gson.toJson(resp.data))
            val byDate = parsed.optJSONObject("byDate")
            // A response without byDate updates nothing, and the earlier cached copy is kept.
            if (byDate != null) {
                val dateMap = mutableMapOf<Int, Set<String>>()
                val keys = byDate.keys()
                while (keys.hasNext()) {
                    val dateStr = keys.next()
                    val parts = dateStr.split("-")
                    if (parts.size != 3) continue
                    val day = parts[2].toIntOrNull() ?: continue
                    val ids = byDate.optJSONArray(dateStr) ?: continue
                    if (ids.length() <= 0) continue
                    val set = mutableSetOf<String>()
                    for (i in 0 until ids.length()) {
                        val id = ids.optString(i); if (id.isNotEmpty()) set.add(id)
                    }
                    dateMap[day] = set
                }
                prevMonthData.value = dateMap
                com.bellavia.ring.data.AppState.wellnessPrevMonthData = dateMap
                // The full response object is cached, so the next cache read finds byDate at the
                // top level, as the cache branch expects.
                com.bellavia.ring.data.LocalCache.put(cacheKey, parsed.toString())
            }
        }
    } catch (_: Exception) {}
}
