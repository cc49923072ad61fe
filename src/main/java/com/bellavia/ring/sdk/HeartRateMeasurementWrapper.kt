/*
 * Wraps a caller's heart-rate measurement callbacks so that each event first updates the SDK or
 * the shared RingState, then reaches the caller's callback unchanged. Results and errors go
 * through RingSDK methods. Progress, success and stop write RingState directly. Waveform data is
 * also offered to the SDK's PPG listener before it is forwarded.
 */
package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.RingState

/**
 * 心率测量回调包装器
 * 在调用原有回调的同时，更新 RingState
 * onWaveformData 额外透传给 ppgWaveformListener
 *
 * @suppress Internal wrapper for heart rate measurement callbacks
 */
internal class HeartRateMeasurementWrapper(
    private val callbacks: HeartRateMeasurementCallbacks,
    private val sdk: RingSDK
) : HeartRateMeasurementCallbacks {

    override fun onResult(heart: Int, heartRota: Int, yaLi: Int, temp: Int) {
        sdk.onMeasurementResult(heart, heartRota, yaLi, temp)
        // 转发到原始回调
        callbacks.onResult(heart, heartRota, yaLi, temp)
    }

    override fun onResultWithOxygen(heart: Int, bloodOxygen: Int) {
        sdk.onMeasurementResultWithOxygen(heart, bloodOxygen)
        // 转发到原始回调
        callbacks.onResultWithOxygen(heart, bloodOxygen)
    }

    override fun onProgress(percent: Int) {
        RingState.measurementProgress.value = percent
        // 转发到原始回调
        callbacks.onProgress(percent)
    }

    override fun onSuccess() {
        // Success clears the measuring flag and resets progress to 0, while stop only clears the
        // flag.
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
        // 转发到原始回调
        callbacks.onSuccess()
    }

    override fun onError(code: Int) {
        sdk.onMeasurementError(code)
        // 转发到原始回调
        callbacks.onError(code)
    }

    override fun onStop() {
        RingState.isMeasuring.value = false
        // 转发到原始回调
        callbacks.onStop()
    }

    override fun onWaveformData(seq: Byte, number: Byte, waveData: String?) {
        // 外部订阅者优先收到
        if (sdk.ppgWaveformListener != null) {
            Log.d("RingSDK", "onWaveformData: seq=${seq} num=${number} len=${waveData?.length ?: 0} → forwarding to ppgWaveformListener")
            // A null waveform string is logged as length 0 and is not passed to the listener, but
            // it is still forwarded below.
            waveData?.let { sdk.ppgWaveformListener?.invoke(it) }
        }
        // 始终透传给原始回调
        callbacks.onWaveformData(seq, number, waveData)
    }
}
