/*
 * Asks the backend for the latest questionnaire and, only when the call returns code 0 with no
 * data, resets the submit time to 0 in both the cache and lastSubmitTime.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient

suspend fun loadLatestQuestionnaire(
    token: String,
    lastSubmitTime: MutableState<Long>
) {
    // Any exception is swallowed, which leaves both values unchanged.
    try {
        val response = BackendApiClient.get("/api/tcm/questionnaire/latest", emptyMap(), token)
        if (response.code == 0) {
            // No questionnaire on the server: reset the local submit cooldown
            if (response.data == null) {
                LocalCache.put("tcm_correction_last_submit", "0")
                lastSubmitTime.value = 0L
            }
        }
    } catch (_: Exception) {}
}
