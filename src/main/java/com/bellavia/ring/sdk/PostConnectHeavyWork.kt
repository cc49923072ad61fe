/*
 * Runs the post-connect command sequence with pauses between steps. It sets the collection
 * interval, starts step counting, then either runs the first-registration metrics queue or falls
 * back to an automatic blood-oxygen check. Connection and charging state are rechecked before each
 * of the two ring commands. A command that throws is logged without stopping the later steps.
 */
package com.bellavia.ring.sdk

import android.util.Log
import com.lm.sdk.LmAPI
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.network.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun RingSDK.runPostConnectHeavyWorkAfterHistory() {
    delay(3_000)
    if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) return
    try {
        LmAPI.SET_COLLECTION(1200)
        Log.d("RingSDK", "  SET_COLLECTION(1200s=20min) sent OK")
    } catch (e: Exception) {
        Log.w("RingSDK", "  SET_COLLECTION failed: ${e.message}")
    }

    delay(1_000)
    if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) return
    try {
        LmAPI.STEP_COUNTING()
        Log.d("RingSDK", "  STEP_COUNTING() sent OK")
    } catch (e: Exception) {
        Log.w("RingSDK", "  STEP_COUNTING failed: ${e.message}")
    }

    delay(2_000)
    val userId = withContext(Dispatchers.IO) { AuthManager.getUserId(context) }
    // With no user id, or no pending first-registration metrics, the auto SpO2 check runs instead
    // of the queue.
    if (userId == null || !FirstRegistrationMetricsStore.isPending(context, userId)) {
        markAutoSpo2CheckAttempted()
        triggerAutoBloodOxygenIfNeeded("post-connect")
        return
    }
    runFirstRegistrationMetricsQueue(userId)
}
