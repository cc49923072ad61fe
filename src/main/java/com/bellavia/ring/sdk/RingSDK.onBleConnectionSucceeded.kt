package com.bellavia.ring.sdk

import com.lm.sdk.LmAPI
import kotlinx.coroutines.delay

/**
 * Fired whenever the initial connect or a reconnect succeeds. After a
 * short settle delay, starts step-counting if the ring is still connected
 * and not charging.
 */
internal suspend fun RingSDK.afterBleConnectionSucceeded() {
    delay(3000)
    // Connection and charging are re-read after the 3 s wait because either can change during it.
    if (bluetoothManager.isConnected() && !bluetoothManager.isRingCharging()) {
        try {
            // A failure here is swallowed so it cannot break the connection-success path.
            LmAPI.STEP_COUNTING()
        } catch (_: Exception) {
        }
    }
}
