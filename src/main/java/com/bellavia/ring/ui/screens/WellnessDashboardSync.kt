/*
 * Shows moon points and streak days from the cached dashboard JSON first, then replaces them with
 * a fresh server reply and re-caches it. It then reconciles today's completed task ids. Any
 * Exception in either phase is swallowed, so the caller never sees a failure.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient

import java.time.LocalDate

import org.json.JSONObject

internal suspend fun syncWellnessDashboard(
    token: String?,
    today: LocalDate,
    moonPoints: MutableState<Int>,
    streakDays: MutableState<Int>,
    completedTaskIds: MutableState<Set<String>>
) {
    // The cache is read before the token check, so values still appear when there is no token. A
    // malformed cache entry is silently ignored.
    LocalCache.get("dashboard_today")?.let { cachedJson ->
        try {
            val data = JSONObject(cachedJson)
            val pts = data.optInt("moonPoints", 0)
            moonPoints.value = pts
            AppState.moonPoints = pts
            streakDays.value = data.optInt("streakDays", 0)
        } catch (e: Exception) {
        }
    }
    try {
        // With a missing or blank token, only the cached values are applied and reconciliation is
        // skipped.
        if (token.isNullOrBlank()) return
        val dashResp = BackendApiClient.get("/api/dashboard/today", emptyMap(), token)
        if (dashResp.isSuccess && dashResp.data != null) {
            // The response data goes through Gson into a JSONObject so that optInt can read it.
            // Any key that is missing becomes 0.
            val data = JSONObject(Gson().toJson(dashResp.data))
            val pts = data.optInt("moonPoints", 0)
            moonPoints.value = pts
            AppState.moonPoints = pts
            streakDays.value = data.optInt("streakDays", 0)
            LocalCache.put("dashboard_today", data.toString())
        }
        // Reconciliation runs only when some ids are already marked complete locally.
        if (completedTaskIds.value.isNotEmpty()) {
            val rectified = reconcileTodayCompletions(today, completedTaskIds.value, token)
            completedTaskIds.value = rectified
            saveTodayCompletedIds(today, rectified)
        }
    } catch (e: Exception) {
    }
}
