/*
 * Sends a wellness task completion to the backend and reconciles local state with the reply.
 * Failure paths only subtract IDs, so they undo marks already present in completedTaskIds. On
 * success the returned moonPoints update both the screen state and AppState, and a daily check-in
 * is also posted when needsAutoCheckin is set.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

internal suspend fun checkWellnessTask(
    logDate: String,
    taskId: String,
    tok: String,
    needsAutoCheckin: Boolean,
    today: LocalDate?,
    moonPoints: MutableState<Int>,
    completedTaskIds: MutableState<Set<String>>,
) {
    try {
        val body = mapOf(
            "logDate" to logDate,
            "taskId" to taskId,
            "completed" to true,
        )
        val resp = BackendApiClient.post("/api/wellness/tasks", body, tok)
        if (resp.isSuccess() && resp.data != null) {
            // Re-serialises the response data with Gson so JSONObject can read moonPoints,
            // whatever type the data was parsed into.
            val json = JSONObject(Gson().toJson(resp.data))
            // The -1 default means a reply without a numeric moonPoints leaves both counters
            // unchanged, while a reply of 0 is applied.
            val pts = json.optInt("moonPoints", -1)
            if (pts >= 0) {
                moonPoints.value = pts
                AppState.moonPoints = pts
            }

            if (!needsAutoCheckin) return

            // A true result means the daily check-in also reached the server, so its local mark
            // stays.
            if (postWellnessTaskCompletion(logDate, "daily_checkin", true, tok)) return

            completedTaskIds.value = completedTaskIds.value - "daily_checkin"
            // today must be non-null on every path that saves.
            saveTodayCompletedIds(today!!, completedTaskIds.value)
        } else {
            // Roll back the locally marked completions when the server rejects the change
            completedTaskIds.value = completedTaskIds.value - taskId
            if (needsAutoCheckin) {
                completedTaskIds.value = completedTaskIds.value - "daily_checkin"
            }
            saveTodayCompletedIds(today!!, completedTaskIds.value)
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so cancelling the coroutine does not roll back any
        // local marks.
        throw e
    } catch (e: Exception) {
        completedTaskIds.value = completedTaskIds.value - taskId
        if (needsAutoCheckin) {
            completedTaskIds.value = completedTaskIds.value - "daily_checkin"
        }
        saveTodayCompletedIds(today!!, completedTaskIds.value)
    }
}
