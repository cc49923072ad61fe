/*
 * Fetches meridian advice for the syndromes through AppState and copies AppState's cached advice
 * into Compose state. Then, when the fetch returned advice, it posts a picks payload to the
 * backend.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.SyndromeMeridianAdvice
import com.bellavia.ring.data.TcmMeridianSyndrome
import com.bellavia.ring.data.network.BackendApiClient

internal suspend fun fetchAndPostMeridianAdvice(
    token: String,
    nonNormalSyndromes: List<String>,
    force: Boolean,
    tcmMeridianAdviceState: MutableState<List<SyndromeMeridianAdvice>>,
) {
    val fetched = AppState.fetchMeridianAdvice(token, nonNormalSyndromes, force)
    tcmMeridianAdviceState.value = AppState.tcmMeridianAdvice
    if (!fetched.isNullOrEmpty()) {
        try {
            // Runs only for a non-null, non-empty result; any exception from the post is dropped,
            // so the state set above stays as it is.
            BackendApiClient.post(
                "/api/tcm/meridian-picks",
                TcmMeridianSyndrome.buildMeridianPicksPayload(fetched),
                token,
            )
        } catch (_: Exception) {}
    }
}
