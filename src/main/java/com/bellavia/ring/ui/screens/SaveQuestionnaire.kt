/*
 * Saves the questionnaire as a draft. It reads the current value of every answer state, builds the
 * body with submit set to false, and posts it with the given token. It then clears isSaving itself
 * and calls onSaved only on success, so the caller learns the outcome through the flag and the
 * callback rather than a return value.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.network.BackendApiClient

internal suspend fun saveQuestionnaire(token: String, onSaved: () -> Unit, fearColdLevel: MutableState<String>, coldHandsFeet: MutableState<String>, dryHeatFeeling: MutableState<String>, sleepQuality: MutableState<String>, fatigueLevel: MutableState<String>, emotionState: MutableState<Set<String>>, appetiteStatus: MutableState<String>, bloatingAfterMeal: MutableState<String>, coldFoodTolerance: MutableState<String>, menstrualFlow: MutableState<String>, menstrualColor: MutableState<String>, bloodClot: MutableState<String>, premenstrualSymptoms: MutableState<Set<String>>, additionalNotes: MutableState<String>, isSaving: MutableState<Boolean>) {
    // Any Exception thrown while building the body or posting is caught and becomes false instead
    // of propagating.
    val saved = try {
        val data = buildQuestionnaireBody(
            fearColdLevel = fearColdLevel.value, coldHandsFeet = coldHandsFeet.value,
            dryHeatFeeling = dryHeatFeeling.value, sleepQuality = sleepQuality.value,
            fatigueLevel = fatigueLevel.value, emotionState = emotionState.value,
            appetiteStatus = appetiteStatus.value, bloatingAfterMeal = bloatingAfterMeal.value,
            coldFoodTolerance = coldFoodTolerance.value, menstrualFlow = menstrualFlow.value,
            menstrualColor = menstrualColor.value, bloodClot = bloodClot.value,
            premenstrualSymptoms = premenstrualSymptoms.value, additionalNotes = additionalNotes.value,
            submit = false
        )
        // Success means the response code equals 0. Any other code is treated like a failure and
        // yields false.
        BackendApiClient.post("/api/tcm/questionnaire", data, token).code == 0
    } catch (_: Exception) { false }
    // Saving finishes either way; the callback runs only when the request succeeded
    isSaving.value = false
    if (saved) onSaved()
}
