package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import com.bellavia.ring.data.RingState
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One-time SpO₂ probe (`GET_HEART_Q2`) that waits on a callback object for:
 *   - success  (the ring reported completion)
 *   - error    (the ring reported an error code, or the measurement could not be started)
 *
 * Resumes with `false` right away when a measurement is already running.
 */
internal suspend fun RingSDK.awaitSilentBloodOxygenMeasurementOnce(attempt: Int): Boolean =
    suspendCancellableCoroutine { cont ->
        if (RingState.isMeasuring.value) {
            Log.w("RingSDK", "  first-reg SpO2 attempt=$attempt skipped — isMeasuring still true")
            cont.resume(false)
            return@suspendCancellableCoroutine
        }

        // Both terminal callbacks, or an error followed by a failed start, can reach complete();
        // resuming a continuation twice throws, so only the first call counts.
        var finished = false
        fun complete(success: Boolean) {
            if (finished) return
            finished = true
            // A cancelled wait is left alone rather than resumed.
            if (cont.isActive) cont.resume(success)
        }

        Log.d("RingSDK", "  first-reg SpO2 attempt=$attempt starting GET_HEART_Q2")
        val started = startBloodOxygenMeasurement(
            object : BloodOxygenMeasurementCallbacks {
                override fun onProgress(percent: Int) {
                    Log.d("RingSDK", "  first-reg SpO2 attempt=$attempt progress=$percent%")
                }

                // A result alone does not end the wait; only onSuccess or onError does.
                override fun onResult(heart: Int, bloodOxygen: Int, temp: Int) {
                    Log.d("RingSDK", "  first-reg SpO2 attempt=$attempt result: HR=$heart spo2=$bloodOxygen temp=$temp")
                }

                override fun onError(code: Int) {
                    Log.w("RingSDK", "  first-reg SpO2 attempt=$attempt error: code=$code")
                    complete(false)
                }

                override fun onSuccess() {
                    complete(true)
                }
            }
        )
        // On a failed start, complete() still goes through the guard in case onError has already
        // fired.
        if (!started) {
            Log.w("RingSDK", "  first-reg SpO2 attempt=$attempt failed to start GET_HEART_Q2")
            complete(false)
        }
    }
