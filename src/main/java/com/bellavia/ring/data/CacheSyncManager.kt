/*
 * Reconciles the app's local cache with the backend, using the caller's token for every request.
 * It first refreshes the profile entries if either is cached, then checks each cached key and
 * sends it, by exact name or prefix, to a sync routine for one backend resource. Each routine
 * changes the cache only when the response code is 0; it then either overwrites the entry with the
 * fresh data serialized as JSON text or removes it when the backend has nothing worth keeping. A
 * failure in one item is swallowed, so the remaining keys still sync.
 */
package com.bellavia.ring.data

import com.google.gson.Gson
import com.bellavia.ring.data.network.BackendApiClient
import java.time.YearMonth
import org.json.JSONObject

object CacheSyncManager {
    private val gson = Gson()

    suspend fun syncCachesWithBackend(token: String) {
        val cacheMap = LocalCache.getAll()
        // An empty cache makes no network calls at all, not even the profile sync.
        if (cacheMap.isEmpty()) return

        // 1. 优先同步用户资料 (昵称和头像)
        if (cacheMap.containsKey("user_nickname") || cacheMap.containsKey("user_avatar_url")) {
            // This call has its own try, so an exception here does not stop the loop below.
            try {
                // The profile is fetched only when at least one profile key is already cached;
                // once fetched, both keys are rewritten or removed together.
                syncUserProfile(token)
            } catch (e: Exception) {
                // 资料同步失败时忽略，继续处理其余缓存
            }
        }

        // 2. 逐个比对其余缓存
        for ((key, _) in cacheMap) {
            try {
                // Keys matching no branch, including the two profile keys, are left untouched, so
                // the profile is never synced twice.
                when {
                    key == "dashboard_today" -> syncDashboardToday(key, token)
                    key == "tcm_ring_analysis" -> syncTcmAnalysis(key, token)
                    key.startsWith("period_logs_") -> syncPeriodLogs(key, token)
                    key.startsWith("wellness_tasks_") -> syncWellnessTasks(key, token)
                    key.startsWith("wellness_month_") -> syncWellnessMonth(key, token)
                }
            } catch (e: Exception) {
                // 单项同步失败时忽略，继续处理下一项
            }
        }
    }

    private suspend fun syncUserProfile(token: String) {
        val baseResp = BackendApiClient.get("/api/user/me", emptyMap(), token)
        // A non-zero code leaves both cached values as they were.
        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                val dataJson = JSONObject(gson.toJson(baseResp.data))
                // optString yields an empty string for a missing field, and takeIf turns that into
                // null, so an absent or empty cloud value removes the local entry.
                val cloudNickname = dataJson.optString("nickname").takeIf { it.isNotEmpty() }
                val cloudAvatar = dataJson.optString("avatar").takeIf { it.isNotEmpty() }

                if (cloudNickname != null) LocalCache.put("user_nickname", cloudNickname)
                else LocalCache.remove("user_nickname")

                if (cloudAvatar != null) LocalCache.put("user_avatar_url", cloudAvatar)
                else LocalCache.remove("user_avatar_url")
            } else {
                LocalCache.remove("user_nickname")
                LocalCache.remove("user_avatar_url")
            }
        }
    }

    private suspend fun syncDashboardToday(key: String, token: String) {
        val baseResp = BackendApiClient.get("/api/dashboard/today", emptyMap(), token)
        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                // The response object is converted to JSON by Gson and parsed back, so the cache
                // holds plain JSON text.
                val dataJson = JSONObject(gson.toJson(baseResp.data)).toString()
                LocalCache.put(key, dataJson)
            } else {
                LocalCache.remove(key)
            }
        }
    }

    private suspend fun syncTcmAnalysis(key: String, token: String) {
        val baseResp = BackendApiClient.get("/api/tcm/analysis/latest", emptyMap(), token)
        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                val dataJson = JSONObject(gson.toJson(baseResp.data))
                // An empty object counts as no analysis, just like null data: the entry is removed
                // and tcm_last_scan_time is set to "0".
                if (dataJson.length() > 0) {
                    val jsonStr = dataJson.toString()
                    LocalCache.put(key, jsonStr)
                    // Backend picks reach AppState only when a non-empty analysis was cached.
                    AppState.handleBackendPicks(dataJson)
                } else {
                    LocalCache.remove(key)
                    LocalCache.put("tcm_last_scan_time", "0")
                }
            } else {
                LocalCache.remove(key)
                LocalCache.put("tcm_last_scan_time", "0")
            }
        }
    }

    private suspend fun syncPeriodLogs(key: String, token: String) {
        // key 格式为 period_logs_yyyy_MM
        val parts = key.removePrefix("period_logs_").split("_")
        // A malformed key returns before any request. An out-of-range month makes YearMonth.of
        // throw, and the caller's catch ignores it.
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return

        val monthStr = month.toString().padStart(2, '0')
        val ym = YearMonth.of(year, month)
        val lastDay = ym.lengthOfMonth()

        val startDate = "$year-$monthStr-01"
        // For example, period_logs_2024_2 gives month "02", lastDay 29, and a range from
        // 2024-02-01 to 2024-02-29.
        val endDate = "$year-$monthStr-${lastDay.toString().padStart(2, '0')}"

        val params = mapOf("startDate" to startDate, "endDate" to endDate, "limit" to "100")
        val baseResp = BackendApiClient.get("/api/period/daily-logs", params, token)

        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                val dataJson = JSONObject(gson.toJson(baseResp.data))
                val list = dataJson.optJSONArray("list")
                // The entry is kept only when the returned "list" array has at least one element;
                // a missing array removes it.
                if (list != null && list.length() > 0) {
                    LocalCache.put(key, dataJson.toString())
                } else {
                    LocalCache.remove(key)
                }
            } else {
                LocalCache.remove(key)
            }
        }
    }

    private suspend fun syncWellnessTasks(key: String, token: String) {
        // The rest of the key is used as is for both range bounds, so the query covers that single
        // date.
        val date = key.removePrefix("wellness_tasks_")
        val params = mapOf("startDate" to date, "endDate" to date)
        val baseResp = BackendApiClient.get("/api/wellness/tasks", params, token)

        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                val dataJson = JSONObject(gson.toJson(baseResp.data))
                val completedArray = dataJson.optJSONArray("completed")
                // Only a non-empty "completed" array keeps the entry.
                if (completedArray != null && completedArray.length() > 0) {
                    LocalCache.put(key, dataJson.toString())
                } else {
                    LocalCache.remove(key)
                }
            } else {
                LocalCache.remove(key)
            }
        }
    }

    private suspend fun syncWellnessMonth(key: String, token: String) {
        // key 格式为 wellness_month_yyyy_MM
        val parts = key.removePrefix("wellness_month_").split("_")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return

        val monthStr = month.toString().padStart(2, '0')
        // The range is built as in syncPeriodLogs, but no limit is sent, and any non-empty data
        // object is cached.
        val ym = YearMonth.of(year, month)
        val lastDay = ym.lengthOfMonth()

        val startDate = "$year-$monthStr-01"
        val endDate = "$year-$monthStr-${lastDay.toString().padStart(2, '0')}"

        val params = mapOf("startDate" to startDate, "endDate" to endDate)
        val baseResp = BackendApiClient.get("/api/wellness/tasks", params, token)

        if (baseResp.code == 0) {
            if (baseResp.data != null) {
                val dataJson = JSONObject(gson.toJson(baseResp.data))
                if (dataJson.length() > 0) {
                    LocalCache.put(key, dataJson.toString())
                } else {
                    LocalCache.remove(key)
                }
            } else {
                LocalCache.remove(key)
            }
        }
    }
}
