/*
 * Saves one day's cycle log. It sets the caller's submit state to loading, records an analytics
 * event, posts the full log to the backend and, on success, also posts a period-end correction
 * when the day is marked as ended. The Compose state holders are read to build both payloads, and
 * only submitState and submitMsg are written back. The caller's UI can therefore follow loading,
 * success or error, and onSaveSuccess runs only after a successful save.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.TcmMood
import com.bellavia.ring.data.network.BackendApiClient

internal suspend fun dailyRecordSave(
    logDate: String,
    selectedSymptoms: SnapshotStateList<String>,
    token: String,
    onSaveSuccess: (() -> Unit)?,
    submitState: MutableState<SubmitState>,
    submitMsg: MutableState<String>,
    painLevel: MutableState<String>,
    hadPeriod: MutableState<Boolean>,
    periodEnded: MutableState<Boolean?>,
    flowLevel: MutableState<String>,
    selectedMood: MutableState<TcmMood?>,
    medication: MutableState<String>,
    bloodColor: MutableState<String>,
    bloodClots: MutableState<String>,
    ovulated: MutableState<Boolean>,
    hadSex: MutableState<Boolean>,
    usedContra: MutableState<Boolean>,
    ) {
        submitState.value = SubmitState.LOADING
        submitMsg.value = ""
        // Finds the label's position in the five-step list, 0 to 4; a label not in the list gives
        // -1.
        val painIdx = listOf("无疼痛", "轻微", "中等", "较重", "剧烈").indexOf(painLevel.value)
        // The analytics payload is a subset of the saved body: it has no blood, ovulation or sex
        // fields, and pain stays as the label text.
        AnalyticsTracker.track(
            "click", "Monitoring", "保存月信记录",
            mapOf(
                "logDate"      to logDate,
                "hadPeriod"    to hadPeriod.value,
                "periodEnded"  to periodEnded.value,
                "flowLevel"    to flowLevel.value,
                "painLevel"    to painLevel.value,
                "mood"         to selectedMood.value?.name,
                "symptoms"     to selectedSymptoms.toList(),
                "medication"   to medication.value.takeIf { it.isNotBlank() },
            )
        )
        // Pain is sent as index times two, so 中等 at index 2 becomes 4, giving 0 to 8, and an
        // unknown label sends null. A blank medication is sent as null.
        val body = mapOf(
            "logDate"     to logDate,
            "hadPeriod"   to hadPeriod.value,
            "periodEnded" to periodEnded.value,
            "flowLevel"   to flowLevel.value,
            "bloodColor"  to bloodColor.value,
            "bloodClots"  to bloodClots.value,
            "painLevel"   to if (painIdx >= 0) painIdx * 2 else null,
            "ovulated"    to ovulated.value,
            "mood"        to selectedMood.value?.name,
            "symptoms"    to selectedSymptoms.toList(),
            "hadSex"      to hadSex.value,
            "usedContra"  to usedContra.value,
            "medication"  to medication.value.takeIf { it.isNotBlank() }
        )
        val result = BackendApiClient.post("/api/period/daily-logs", body, token)
        if (result.code == 0) {
            // The correction runs only after the log post returns code 0, and its own result does
            // not change the reported outcome.
            if (periodEnded.value == true) {
                // 标记经期结束时，同时提交一条周期修正
                BackendApiClient.post("/api/cycle/corrections", mapOf(
                    "correctionDate" to logDate,
                    "correctionType" to "period_end",
                ), token)
            }
            // Any nonzero code counts as failure; the server message is shown, or a default retry
            // message when it is empty.
            submitState.value = SubmitState.SUCCESS; onSaveSuccess?.invoke()
        } else { submitState.value = SubmitState.ERROR; submitMsg.value = result.message.ifEmpty { "保存失败，请重试" } }
}
