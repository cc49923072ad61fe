/*
 * Bridges the ring library's IHeartListener to HeartRateMeasurementWrapper by forwarding progress,
 * results, errors, success and stop. Waveform strings go to the SDK's PPG waveform listener
 * instead of the wrapper.
 */
package com.bellavia.ring.sdk

import com.lm.sdk.inter.IHeartListener

internal class HeartRateListenerAdapter(
    private val wrapped: HeartRateMeasurementWrapper,
    private val sdk: RingSDK,
) : IHeartListener {
    override fun progress(value: Int) { wrapped.onProgress(value) }
    override fun waveformData(seq: Byte, number: Byte, waveData: String?) {
        // Drops the waveform if it is null or if no listener is registered; seq and number are not
        // passed on.
        if (waveData != null) sdk.ppgWaveformListener?.invoke(waveData)
    }
    override fun rriData(seq: Byte, number: Byte, data: String?) {}
    override fun resultData(heart: Int, heartRota: Int, yaLi: Int, temp: Int) {
        wrapped.onResult(heart, heartRota, yaLi, temp)
    }
    override fun resultDataSHOUSHI(heart: Int, bloodOxygen: Int) {
        wrapped.onResultWithOxygen(heart, bloodOxygen)
    }
    override fun error(code: Int) { wrapped.onError(code) }
    override fun success() { wrapped.onSuccess() }
    override fun stop() { wrapped.onStop() }
}
