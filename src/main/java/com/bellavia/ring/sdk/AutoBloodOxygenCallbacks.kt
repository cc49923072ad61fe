/*
 * Logs each stage of an automatic blood-oxygen session, tagged with its reason. When the session
 * succeeds after delivering a result, it launches a delayed follow-up on the SDK scope.
 */
package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class AutoBloodOxygenCallbacks(
    private val reason: String,
    private val sessionGotResult: Ref.BooleanRef,
    private val sdk: RingSDK,
) : BloodOxygenMeasurementCallbacks {
    override fun onProgress(value: Int) {
        Log.d("RingSDK", "  auto-spo2($reason) progress=$value%")
    }

    override fun onResult(heart: Int, bloodOxygen: Int, temp: Int) {
        Log.d("RingSDK", "✅ auto-spo2($reason) result: HR=$heart spo2=$bloodOxygen temp=$temp")
        sessionGotResult.element = true
    }

    override fun onError(code: Int) {
        Log.w("RingSDK", "⚠️ auto-spo2($reason) error: code=$code")
    }

    override fun onSuccess() {
        Log.d("RingSDK", "  auto-spo2($reason) success()")
        // Only follow up when this session actually delivered a reading
        if (!sessionGotResult.element) return
        sdk.scope.launch { sdk.autoSpo2AfterSuccess(reason) }
    }
}
