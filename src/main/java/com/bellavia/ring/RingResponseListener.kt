/*
 * Bridges ring SDK callbacks into the app: connection events first update the BLEUtils connecting
 * and token flags, then are forwarded to the optional RingSDK, so RingSDK handlers see the
 * already-updated flags. Battery and step payloads arrive as raw signed bytes, are read as
 * unsigned values, and are forwarded as plain ints. When ringSDK is null, the BLEUtils flags still
 * change but no event reaches the app.
 */
package com.bellavia.ring

import android.util.Log
import com.lm.sdk.inter.IResponseListener
import com.lm.sdk.mode.SystemControlBean
import com.lm.sdk.utils.BLEUtils
import com.bellavia.ring.sdk.RingSDK

/**
 * Official SDK callback bridge: SDK only dispatches to IResponseListener; business logic and UI update go through RingSDK callback methods.
 */
class RingResponseListener(
    private val ringSDK: RingSDK?
) : IResponseListener {

    companion object {
        private const val TAG = "RingRespListener"
    }

    /**
     * Callbacks the app does not use have empty bodies, so those SDK events are dropped here
     * without logging.
     */
    override fun getSerialNum(serial: ByteArray?) {}
    override fun getUserInfo(sex: Int, height: Int, weight: Int, age: Int) {}
    override fun onSport(type: Int, data: ByteArray?) {}
    override fun BPwaveformData(seq: Byte, number: Byte, waveDate: String?) {}
    override fun CONTROL_AUDIO(seq: Int, bytes: ByteArray?) {}
    override fun GET_CONTROL_AUDIO_ADPCM(pcmType: Byte) {}
    override fun GET_ECG(bytes: ByteArray?) {}
    override fun GET_HID(touch: Byte, gesture: Byte, system: Byte) {}
    override fun GET_HID_CODE(bytes: ByteArray?) {}
    override fun SET_HID(result: Byte) {}
    override fun SystemControl(systemControlBean: SystemControlBean?) {}
    override fun SET_AUDIO_ADPCM_AUDIO(result: Byte) {}
    override fun TOUCH_AUDIO_FINISH_XUN_FEI() {}
    override fun setSerialNum(data: Byte) {}
    override fun setUserInfo(result: Byte) {}
    override fun syncTime(datum: Byte, time: ByteArray?) {}
    override fun reset(data: ByteArray?) {}
    override fun setAudio(totalLength: Short, index: Int, audioData: ByteArray?) {}
    override fun setCollection(result: Byte) {}
    override fun getCollection(data: ByteArray?) {}
    override fun VERSION(type: Byte, version: String?) {}
    override fun setBlueToolName(data: Byte) {}
    override fun readBlueToolName(len: Byte, name: String?) {}
    override fun motionCalibration(sport_count: Byte) {}
    override fun saveData(str_data: String?) {}
    override fun stopRealTimeBP(isSend: Byte) {}
    override fun stopBloodPressure(data: Byte) {}
    override fun stopHeart(data: Byte) {}
    override fun breathLight(time: Byte) {}
    override fun clearStepCount(data: Byte) {}
    override fun cleanHistory(data: Byte) {}
    override fun stopQ2(data: Byte) {}

    // ── 连接中（官方回调接口 lmBleConnecting） ──
    override fun lmBleConnecting(code: Int) {
        Log.d("RingRespListener", "◎ lmBleConnecting(code=$code)")

        try {
            // Each BLEUtils call is wrapped in try/catch so that a failing SDK state update is
            // logged and the event still reaches ringSDK below.
            BLEUtils.setConnecting(true)
        } catch (e: Exception) {
            Log.w(TAG, "  setConnecting(true) failed: ${e.message}")
        }

        ringSDK?.onBleConnecting(code)
    }

    // ── 连接成功（官方回调接口 lmBleConnectionSucceeded） ──
    override fun lmBleConnectionSucceeded(code: Int) {
        Log.d("RingRespListener", "◎ lmBleConnectionSucceeded(code=$code)")

        try {
            BLEUtils.setConnecting(false)
            // Only code 7 turns the token flag on; any other success code just clears the
            // connecting flag and leaves the token flag as it was.
            if (code == 7) {
                BLEUtils.setGetToken(true)
                Log.d(TAG, "  setGetToken(true) — connection fully established (code=7)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "  connection success SDK state update failed: ${e.message}")
        }

        ringSDK?.onBleConnectionSucceeded(code)
    }

    // ── 连接失败（官方回调接口 lmBleConnectionFailed） ──
    override fun lmBleConnectionFailed(code: Int) {
        Log.e("RingRespListener", "✗ lmBleConnectionFailed(code=$code)")

        try {
            // Both flags are reset on failure so that a later lmBleConnectionSucceeded with code 7
            // starts from a cleared token state.
            BLEUtils.setGetToken(false)
            BLEUtils.setConnecting(false)
        } catch (e: Exception) {
            Log.w(TAG, "  connection failed SDK state update failed: ${e.message}")
        }

        ringSDK?.onBleConnectionFailed(code)
    }

    // ── 超时 ──
    override fun timeOut() {
        Log.w(TAG, "⚠️ timeOut() — SDK timeout callback")
        // Unlike the connection callbacks, a timeout leaves the BLEUtils flags untouched and is
        // only forwarded.
        ringSDK?.onBleTimeout()
    }

    // ── 电量：统一走 RingSDK.onBattery ──
    override fun battery(status: Byte, value: Byte) {
        // Masking with 0xFF reads the byte as unsigned, so a raw byte of -56 becomes 200 instead
        // of a negative level.
        val state = status.toInt() and 0xFF
        val middleRadix = value.toInt() and 0xFF
        Log.d("RingRespListener", "◎ battery(status=$state, value=$middleRadix)")
        // Only status 0 is forwarded; any other status is logged and ignored.
        if (state == 0) {
            ringSDK?.onBattery(middleRadix)
        }
    }
    /**
     * Same decoding and status-0 rule as battery, but without the log line.
     */
    override fun battery_push(status: Byte, value: Byte) {
        val middleRadix = value.toInt() and 0xFF
        val state = status.toInt() and 0xFF
        if (state == 0) {
            ringSDK?.onBattery(middleRadix)
        }
    }

    // ── 手机连接态/系统控制：戒指主动回传电量（appConnect 不解析固件版本） ──
    override fun appConnect(systemControlBean: SystemControlBean?) {
        // Null bean or null battery yields null here, which the range check below then skips.
        val middleRadix = systemControlBean?.battery?.toInt()?.and(0xFF)
        Log.d("RingRespListener", "◎ appConnect(firmware=${systemControlBean?.firmwareVersion}, battery=$middleRadix)")
        // Values outside 0..102 are dropped rather than clamped, so an out-of-range reading leaves
        // the last level in RingSDK unchanged.
        if (middleRadix != null && middleRadix in 0..102) {
            ringSDK?.onBattery(middleRadix)
        }
    }
    override fun appBind(systemControlBean: SystemControlBean?) {}
    override fun appRefresh(systemControlBean: SystemControlBean?) {}

    // ── 步数（解析小端字节为 int） ──
    override fun stepCount(bytesToInt: ByteArray?) {
        // Null or empty payloads are ignored, so onStepCount is only called when at least one byte
        // is present.
        if (bytesToInt == null || bytesToInt.isEmpty()) return
        try {
            // Bytes are read little-endian, byte i shifted by 8*i; for example [0x10, 0x27] gives
            // 0x10 | (0x27 shl 8) = 16 + 9984 = 10000 steps.
            val steps = bytesToInt.indices.fold(0) { acc, i ->
                acc or ((bytesToInt[i].toInt() and 0xFF) shl (8 * i))
            }
            Log.d("RingRespListener", "◎ stepCount: steps=$steps")
            ringSDK?.onStepCount(steps)
        } catch (e: Exception) {
            Log.w(TAG, "stepCount parse failed: ${e.message}")
        }
    }
}
