/*
 * Loads today's maximum step count from the SDK on the IO dispatcher into shared state, storing
 * null when there is no SDK.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.bellavia.ring.sdk.RingSDK

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TodayMaxStepsLoader(
    private val sdk: RingSDK?,
    private val todayMaxFromDb: MutableState<Int?>
) {
    suspend fun load() {
        todayMaxFromDb.value = withContext(Dispatchers.IO) { sdk?.getTodayMaxSteps() }
    }
}
