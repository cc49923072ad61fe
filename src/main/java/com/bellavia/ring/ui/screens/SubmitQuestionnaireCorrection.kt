/*
 * Sends the questionnaire answers held in Compose state, and posts the correction request only if
 * that first post returns code 0. A success stamps the current time into lastSubmitTime and into
 * the same cache key that the latest-questionnaire loader resets. Errors from either step end up
 * in sentErrorMsg.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient

/**
 * Posts the questionnaire, then a correction request built from it. Unless cancelled, it ends
 * by clearing isSubmitting and showing the result dialog.
 */
suspend fun submitQuestionnaireCorrection(
    token: String,
    tcmSummary: String,
    fearCold: MutableState<String>,
    coldHands: MutableState<String>,
    dryHeat: MutableState<String>,
    poorSleep: MutableState<String>,
    fatigue: MutableState<String>,
    emotionState: MutableState<Set<String>>,
    appetite: MutableState<String>,
    bloatingAfterMeal: MutableState<String>,
    coldFoodsTolerance: MutableState<String>,
    menstrualFlow: MutableState<String>,
    menstrualColor: MutableState<String>,
    bloodClots: MutableState<String>,
    premenstrualSymptoms: MutableState<Set<String>>,
    additionalNotes: MutableState<String>,
    lastSubmitTime: MutableState<Long>,
    sentErrorMsg: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    sentSuccess: MutableState<Boolean>,
    showSentDialog: MutableState<Boolean>
) {
    // Becomes true only when the correction request returns code 0; it is copied into sentSuccess
    // at the end.
    var success = false
    try {
        val formData = buildQuestionnaireBody(
            fearColdLevel = fearCold.value,
            coldHandsFeet = coldHands.value,
            dryHeatFeeling = dryHeat.value,
            sleepQuality = poorSleep.value,
            fatigueLevel = fatigue.value,
            emotionState = emotionState.value,
            appetiteStatus = appetite.value,
            bloatingAfterMeal = bloatingAfterMeal.value,
            coldFoodTolerance = coldFoodsTolerance.value,
            menstrualFlow = menstrualFlow.value,
            menstrualColor = menstrualColor.value,
            bloodClot = bloodClots.value,
            premenstrualSymptoms = premenstrualSymptoms.value,
            additionalNotes = additionalNotes.value,
            submit = true
        )
        // A non-zero response code or a thrown exception stops the correction
        // request from being sent.
        val questionnaireResult = BackendApiClient.post("/api/tcm/questionnaire", formData, token)
        if (questionnaireResult.code != 0) throw Exception(questionnaireResult.message)

        // Only non-empty answers are added, each written as label:value plus a space, and trim
        // drops the last space; with only fatigue set to x, the result is 疲乏:x.
        val notesText = buildString {
            if (fearCold.value.isNotEmpty()) append("怕冷:${fearCold.value} ")
            if (poorSleep.value.isNotEmpty()) append("睡眠:${poorSleep.value} ")
            if (fatigue.value.isNotEmpty()) append("疲乏:${fatigue.value} ")
            // Multi-select emotions are joined with slashes, so {a, b} gives 情绪:a/b, in the set's
            // iteration order.
            if (emotionState.value.isNotEmpty()) append("情绪:${emotionState.value.joinToString("/")} ")
            if (additionalNotes.value.isNotEmpty()) append("补充:${additionalNotes.value}")
        }.trim()

        val result = BackendApiClient.post("/api/tcm/correction-request", mapOf(
            "tcmSummary" to tcmSummary,
            "notes" to notesText
        ), token)

        if (result.code == 0) {
            success = true
            val timestamp = System.currentTimeMillis()
            lastSubmitTime.value = timestamp
            // Stored as a decimal string, in the same form as the "0" the loader writes.
            LocalCache.put("tcm_correction_last_submit", timestamp.toString())

            AnalyticsTracker.track(
                eventType = "tcm_correction_submitted",
                screen = "TCMQuestionnaire",
                action = "矫正问卷提交成功",
                eventData = mapOf("notesSummary" to notesText.take(100))
            )
        } else {
            // A rejected correction keeps success false and shows the server's message as it is.
            sentErrorMsg.value = result.message
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic handler, so a cancelled call skips the flag updates below.
        throw e
    } catch (e: Exception) {
        // Covers network errors and the questionnaire failure thrown above; a null message falls
        // back to the fixed text.
        sentErrorMsg.value = e.message ?: "未知错误"
    }
    // These lines run after a success or after any handled failure, so sentSuccess is set before
    // the dialog opens.
    isSubmitting.value = false
    sentSuccess.value = success
    showSentDialog.value = true
}
