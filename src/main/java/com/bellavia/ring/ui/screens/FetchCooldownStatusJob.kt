/*
 * Asks the backend for cooldown status and, when it reports a reset time newer than the stored
 * scan or correction-submit timestamp, sets that timestamp to zero in both LocalCache and the
 * Compose state, so the cooldown counts as cleared.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient

import org.json.JSONObject

internal suspend fun fetchCooldownStatusJob(
    token: String,
    lastScanTime: MutableState<Long>,
    lastCorrectionSubmitTime: MutableState<Long>,
    correctActionStatus: MutableState<String>,
) {
    // Request or parsing failures are swallowed and the function just returns.
    try {
        val res = BackendApiClient.get("/api/tcm/cooldown-status", emptyMap(), token)
        if (res.code != 0 || res.data == null) {
            return
        }
        val d = Gson().toJson(res.data)
        val json = JSONObject(d)
        val resetAt = json.optLong("cooldownResetAt", 0)
        if (resetAt > 0) {
            // Example: with resetAt 500 and lastScanTime 400 the scan time is cleared, but with
            // lastScanTime 600 it is kept.
            if (resetAt > lastScanTime.value) {
                LocalCache.put("tcm_last_scan_time", "0")
                lastScanTime.value = 0L
            }
            if (resetAt > lastCorrectionSubmitTime.value) {
                LocalCache.put("tcm_correction_last_submit", "0")
                lastCorrectionSubmitTime.value = 0L
                // Only a pending submission or saved draft goes back to "default"; other statuses
                // stay as they are.
                if (correctActionStatus.value == "submitted" || correctActionStatus.value == "draft_saved") {
                    correctActionStatus.value = "default"
                }
            }
        }
    } catch (_: Exception) {}
    }
