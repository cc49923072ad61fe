/*
 * When a token exists, this posts the onboarding answers to the backend profile endpoint and sets
 * isSaving to true for the duration of that call, then hands the given profile to onComplete.
 * Without a token nothing is sent, but onComplete still runs.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate

internal suspend fun saveOnboardingProfile(
    token: String?,
    lastPeriod: LocalDate,
    onComplete: (UserProfile) -> Unit,
    profile: UserProfile,
    isSaving: MutableState<Boolean>,
    birthYear: MutableState<Int>,
    periodLength: MutableState<Int>,
    cycleLength: MutableState<Int>,
) {
    if (token != null) {
        isSaving.value = true
        BackendApiClient.post("/api/user/profile", mapOf(
            "birthYear" to birthYear.value,
            "lastPeriodDate" to lastPeriod.toString(),
            "avgPeriodLen" to periodLength.value,
            "avgCycleLen" to cycleLength.value,
        ), token)
        isSaving.value = false
    }
    // The callback gets the profile argument as passed; this function does not write the posted
    // slider values into it.
    onComplete(profile)
}
