/*
 * Uploads profile fields to the backend when a token is present, holding a shared saving flag true
 * during the request, then hands newProfile to onSaved. The request body comes from savedBirthYear
 * and the state holders, not from newProfile.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate

private suspend fun saveProfile(
    token: String?,
    savedBirthYear: Int,
    onSaved: (UserProfile) -> Unit,
    newProfile: UserProfile,
    saving: MutableState<Boolean>,
    lastPeriod: MutableState<LocalDate>,
    periodLength: MutableState<Int>,
    cycleLength: MutableState<Int>,
) {
    saving.value = true
    try {
        if (token != null) {
            // A null token skips the upload, but the flag is still reset and onSaved still runs.
            BackendApiClient.post(
                "/api/user/profile",
                mapOf(
                    "birthYear" to savedBirthYear,
                    "lastPeriodDate" to lastPeriod.value.toString(),
                    "avgPeriodLen" to periodLength.value,
                    "avgCycleLen" to cycleLength.value,
                ),
                token,
            )
        }
    } catch (_: Exception) {
        /* upload failures are ignored; the new profile is still handed to onSaved */
    }
    // This sits after the try block, so the flag clears on success, on a caught exception and on a
    // skipped upload alike.
    saving.value = false
    onSaved(newProfile)
}
