/*
 * Patches recent blood oxygen from ring state, appending "auto spo2" to the given reason.
 */
package com.bellavia.ring.sdk

internal suspend fun RingSDK.patchAutoSpo2Reading(reason: String) {
    patchRecentBloodOxygenFromRingState("$reason auto spo2")
}
