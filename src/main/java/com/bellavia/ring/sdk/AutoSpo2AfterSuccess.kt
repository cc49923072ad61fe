/*
 * Waits five seconds, then silently syncs history and patches the reading, but only if the ring is
 * still connected and not charging.
 */
package com.bellavia.ring.sdk

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun RingSDK.autoSpo2AfterSuccess(reason: String) {
    delay(5_000)
    if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) return
    syncHistorySilently("$reason auto spo2") {
        scope.launch { patchAutoSpo2Reading(reason) }
    }
}
