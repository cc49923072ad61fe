/*
 * Bridges the ring library's IQ2Listener to WrappedBloodOxygenCallbacks. Progress, result,
 * waveform, error and success events are forwarded one-to-one, with the same arguments, to their
 * on-prefixed counterparts.
 */
package com.bellavia.ring.sdk

import com.lm.sdk.inter.IQ2Listener

internal class BloodOxygenListenerAdapter(
    private val wrapped: WrappedBloodOxygenCallbacks,
) : IQ2Listener {
    override fun progress(value: Int) { wrapped.onProgress(value) }
    override fun resultData(heart: Int, bloodOxygen: Int, temp: Int) {
        wrapped.onResult(heart, bloodOxygen, temp)
    }
    override fun waveformData(seq: Byte, number: Byte, waveData: String?) {
        wrapped.onWaveformData(seq, number, waveData)
    }
    override fun error(code: Int) { wrapped.onError(code) }
    override fun success() { wrapped.onSuccess() }
}
