/*
 * Sends a task un-completion to the backend, mirroring checkWellnessTask but with completed set to
 * false and no daily check-in handling. A successful reply only updates moonPoints. A rejection,
 * missing data, or any error other than cancellation adds taskId back to completedTaskIds and
 * saves the set for today, undoing a local removal.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

internal suspend fun uncheckWellnessTask(
    logDate: String,
    taskId: String,
    tok: String,
    today: LocalDate?,
    moonPoints: MutableState<Int>,
    completedTaskIds: MutableState<Set<String>>,
) {
    try {
        val body = mapOf(
            "logDate" to logDate,
            "taskId" to taskId,
            "completed" to false,
        )
        val resp = BackendApiClient.post("/api/wellness/tasks", body, tok)
        if (resp.isSuccess() && resp.data != null) {
            val json = JSONObject(Gson().toJson(resp.data))
            // The -1 default means a reply without a numeric moonPoints leaves both counters
            // unchanged, while 0 is applied.
            val pts = json.optInt("moonPoints", -1)
            if (pts >= 0) {
                moonPoints.value = pts
                AppState.moonPoints = pts
            }
        } else {
            // Restore the task as completed when the server rejects the change
            completedTaskIds.value = completedTaskIds.value + taskId
            // today must be non-null whenever this rollback runs.
            saveTodayCompletedIds(today!!, completedTaskIds.value)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine does not restore the task locally.
        throw e
    } catch (e: Exception) {
        completedTaskIds.value = completedTaskIds.value + taskId
        saveTodayCompletedIds(today!!, completedTaskIds.value)
    }
}
