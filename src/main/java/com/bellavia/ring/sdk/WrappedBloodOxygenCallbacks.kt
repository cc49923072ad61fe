/*
 * Decorates caller blood-oxygen callbacks, updating SDK or RingState bookkeeping before passing
 * events on to the caller. Error and success both reset measuring state and set progress to zero.
 * Waveform data passes straight through with no bookkeeping.
 */
package com.bellavia.ring.sdk

import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import com.bellavia.ring.data.RingState

internal class WrappedBloodOxygenCallbacks(
    private val callbacks: BloodOxygenMeasurementCallbacks,
    private val sdk: RingSDK,
) : BloodOxygenMeasurementCallbacks {

    override fun onProgress(percent: Int) {
        RingState.measurementProgress.value = percent
        callbacks.onProgress(percent)
    }

    override fun onResult(heart: Int, bloodOxygen: Int, temp: Int) {
        // The SDK handles the reading before the caller's callback sees it.
        sdk.onBloodOxygenMeasurementResult(heart, bloodOxygen, temp)
        callbacks.onResult(heart, bloodOxygen, temp)
    }

    override fun onError(code: Int) {
        // The error is reported to the SDK before the shared state is reset.
        sdk.onMeasurementError(code)
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
        callbacks.onError(code)
    }

    override fun onSuccess() {
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
        callbacks.onSuccess()
    }

    override fun onWaveformData(seq: Byte, number: Byte, waveData: String?) {
        callbacks.onWaveformData(seq, number, waveData)
    }
}
