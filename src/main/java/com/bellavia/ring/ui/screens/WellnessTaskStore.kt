/*
 * Stores and syncs wellness task data. Each day's completed ids sit in LocalCache under a per-date
 * key and in AppState, and are reconciled with the server. The server also supplies syndrome
 * tasks, range check-ins and the latest TCM analysis. Server data is read by Gson-serialising
 * resp.data and reparsing it as a JSONObject.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.network.BackendApiClient
import com.google.gson.Gson
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// 养生任务：当日完成记录的本地存取与服务端同步

/** 标签档位的颜色：轻养 / 日养 / 深养 */
internal fun tagColor(tag: String): Color = when {
    // First match wins, so a tag containing several level words takes the earliest branch's color;
    // any other tag gets the default.
    tag.contains("轻养") -> Color(0xFF6B9E6B)
    tag.contains("日养") -> Color(0xFFD4A843)
    tag.contains("深养") -> Color(0xFF7B5EA7)
    else -> Color(0xFF00B894)
}

internal val TagColorLight = Color(0xFFE0D6C8)

/** 今日完成数对应的等级文字，未完成时为空 */
internal fun levelText(todayCompleted: Int): String = when {
    // Thresholds: 0 gives an empty string, 1 or 2 gives the middle level, and 3 or more gives the
    // top one.
    todayCompleted >= 3 -> "今日养足"
    todayCompleted >= 1 -> "渐入佳境"
    else -> ""
}

/** 读取本地缓存的某日完成 id（缓存形如 /api/wellness/tasks 的应答：byDate） */
internal fun parseTodayCompletedIds(date: LocalDate): Set<String> {
    val key = date.toString()
    // The key uses the ISO yyyy-MM-dd form of the date, both in the cache key and inside
    // byDate.
    val raw = LocalCache.get("wellness_tasks_$key") ?: return emptySet()
    // Any parse failure, or a missing byDate or date entry, yields an empty set; empty strings are
    // skipped.
    return try {
        val byDate = JSONObject(raw).optJSONObject("byDate") ?: return emptySet()
        val arr = byDate.optJSONArray(key) ?: return emptySet()
        buildSet {
            for (i in 0 until arr.length()) {
                arr.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) }
            }
        }
    } catch (_: Exception) {
        emptySet()
    }
}

/** 保存当日完成 id 到本地缓存与全局状态 */
internal fun saveTodayCompletedIds(today: LocalDate, ids: Set<String>) {
    val key = today.toString()
    // Writes the same byDate shape that parseTodayCompletedIds reads, replacing the whole entry
    // for the day.
    LocalCache.put("wellness_tasks_$key", JSONObject().put("byDate", JSONObject().put(key, JSONArray(ids.toList()))).toString())
    AppState.wellnessCompletedTaskIds = ids
    AppState.wellnessCompletedForDate = key
}

/** 提交一项任务的完成状态，成功返回 true */
internal suspend fun postWellnessTaskCompletion(logDate: String, taskId: String, completed: Boolean, tok: String): Boolean {
    val body = mapOf("logDate" to logDate, "taskId" to taskId, "completed" to completed)
    return BackendApiClient.post("/api/wellness/tasks", body, tok).isSuccess()
}

/** 以服务端当日记录为准，补交只在本地完成的任务，返回合并后的完成 id */
internal suspend fun reconcileTodayCompletions(today: LocalDate, local: Set<String>, token: String): Set<String> {
    val dateStr = today.toString()
    val resp = BackendApiClient.get("/api/wellness/tasks", mapOf("startDate" to dateStr, "endDate" to dateStr), token)
    if (!resp.isSuccess() || resp.data == null) return local
    val arr = JSONObject(Gson().toJson(resp.data)).optJSONObject("byDate")?.optJSONArray(dateStr)
    val server = buildSet { for (i in 0 until (arr?.length() ?: 0)) arr!!.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) } }
    // Server ids win, and each local-only id is posted and kept only if the post succeeds. Local
    // {a,b} with server {b,c} posts a and returns {a,b,c}, or {b,c} if that post fails. A failed
    // GET returns local unchanged.
    return server + (local - server).filter { postWellnessTaskCompletion(dateStr, it, true, token) }
}

/** 从服务端拉取最新辨证结果写入全局状态 */
internal suspend fun hydrateTcmPatternFromServer(token: String) {
    // Request and parse errors are swallowed, leaving AppState as it was.
    try {
        val resp = BackendApiClient.get("/api/tcm/analysis/latest", emptyMap(), token)
        if (resp.isSuccess() && resp.data != null) {
            AppState.applyTcmAnalysisJson(JSONObject(Gson().toJson(resp.data)))
        }
    } catch (_: Exception) {}
}

/** 按当前证型拉取推荐微习惯，写入全局状态并按 id 缓存 */
internal suspend fun loadSyndromeTasks(token: String, syndrome: String): List<WellnessTask> {
    // Reuses AppState's list when it was loaded for this syndrome and is non-empty. An error or an
    // empty reply keeps the earlier list and its syndrome unchanged, and that list is returned.
    if (AppState.wellnessSyndromeTasksFor == syndrome && AppState.wellnessSyndromeTasks.isNotEmpty()) return AppState.wellnessSyndromeTasks
    try {
        val resp = BackendApiClient.get("/api/wellness/syndrome-tasks", mapOf("syndrome" to syndrome), token)
        val arr = if (resp.isSuccess() && resp.data != null) JSONObject(Gson().toJson(resp.data)).optJSONArray("tasks") else null
        if (arr != null && arr.length() > 0) {
            AppState.wellnessSyndromeTasks = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing moonPoints defaults to 2.
                WellnessTask(o.optString("taskId"), o.optString("title"), o.optString("description"), o.optString("tag"), o.optInt("moonPoints", 2), o.optString("buttonText"))
            }
            AppState.wellnessSyndromeTasksFor = syndrome
        }
    } catch (_: Exception) {}
    return AppState.wellnessSyndromeTasks
}

/** 拉取 from..to 的打卡记录（yyyy-MM-dd -> 任务 id） */
internal suspend fun loadRangeCompletions(token: String, from: LocalDate, to: LocalDate): Map<String, Set<String>>? {
    val resp = BackendApiClient.get("/api/wellness/tasks", mapOf("startDate" to from.toString(), "endDate" to to.toString()), token)
    val byDate = if (resp.isSuccess() && resp.data != null) JSONObject(Gson().toJson(resp.data)).optJSONObject("byDate") else null
    // Returns null when the request fails or byDate is absent; otherwise one set per byDate key,
    // which resolveDoneIds looks up by LocalDate.toString(). Errors are not caught here.
    return byDate?.keys()?.asSequence()?.associateWith { k ->
        val arr = byDate.optJSONArray(k)
        buildSet { for (i in 0 until (arr?.length() ?: 0)) add(arr!!.optString(i)) }
    }
}
