package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.HeartRateMeasurementCallbacks

/**
 * Listener for the silent first-registration heart-rate measurement.
 * Only the terminal events complete the wait; onResult is just logged.
 * `onStop` is treated as success.
 */
internal class FirstRegHeartRateCallbacks(
    private val completeOnce: (Boolean) -> Unit,
) : HeartRateMeasurementCallbacks {
    /**
     * Logged only; the wait ends on onError, onSuccess or onStop.
     */
    override fun onResult(heart: Int, heartRota: Int, yaLi: Int, temp: Int) {
        Log.d("RingSDK", "  first-reg HR result: HR=$heart HRV=$heartRota stress=$yaLi temp=$temp")
    }

    override fun onResultWithOxygen(heart: Int, bloodOxygen: Int) = Unit
    override fun onProgress(percent: Int) = Unit
    override fun onError(code: Int) {
        Log.w("RingSDK", "  first-reg HR error: code=$code")
        completeOnce(false)
    }

    /**
     * onSuccess and onStop may both arrive, so completeOnce must ignore every call after the
     * first.
     */
    override fun onSuccess() = completeOnce(true)
    override fun onStop() = completeOnce(true)
}
