package com.bellavia.ring.sdk

import android.content.Context
import android.util.Log
import com.lm.sdk.LmAPI
import com.bellavia.ring.HeartRateData
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.RingState
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class RingSDK private constructor(
    internal val context: Context
) {
    companion object {
        private const val TAG = "RingSDK"
        // 启动测量队列前的等待（秒）
        private const val HEALTH_METRICS_QUEUE_DELAY_SEC = 3
        // 单项测量后再连续指令的间隔（秒）
        private const val BETWEEN_HEALTH_MEASUREMENTS_SEC = 3
        // 静默心率测量时长（秒）
        private const val HEALTH_HR_CHAIN_TIMEOUT_SEC = 30
    }

    // ⚠️ Manager 实例
    internal val bluetoothManager = RingBluetoothManager(context)

    // ⚠️ SDK 初始化协程作用域
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 静默测量期间不把穿插心率写入 DB（只跑协议）。 */
    @Volatile
    private var suppressLiveMeasurementDbPersist = false

    /**
     * 首次注册：单条串行队列（心率 → SpO₂ → 过渡 → 步数 → 过渡 → 历史同步）。
     */
    internal suspend fun runFirstRegistrationMetricsQueue(userId: String) {
        if (!FirstRegistrationMetricsStore.isPending(context, userId)) return
        if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) {
            Log.d(TAG, "first-reg metrics queue skipped — not connected or charging")
            return
        }
        // This stays set for the whole queue, and the finally block clears it on every exit path,
        // including early returns.
        suppressLiveMeasurementDbPersist = true
        Log.d(TAG, "▶ first-registration metrics queue start userId=$userId")
        try {
            delay(HEALTH_METRICS_QUEUE_DELAY_SEC * 1000L)
            val hrOk = awaitSilentHeartRateMeasurement(HEALTH_HR_CHAIN_TIMEOUT_SEC.toByte())
            Log.d(TAG, "  first-reg HR session finished ok=$hrOk")
            // 先收尾测量会话，再等待后发血氧
            ensureMeasurementSessionEnded()
            delay(BETWEEN_HEALTH_MEASUREMENTS_SEC * 1000L)
            if (!bluetoothManager.isConnected()) return

            val spo2Done = awaitSilentBloodOxygenMeasurement()
            Log.d(TAG, "  first-reg SpO2 session finished ok=$spo2Done")
            delay(BETWEEN_HEALTH_MEASUREMENTS_SEC * 1000L)
            if (!bluetoothManager.isConnected()) return

            try {
                LmAPI.STEP_COUNTING()
                Log.d(TAG, "  first-reg STEP_COUNTING sent")
            } catch (e: Exception) {
                Log.w(TAG, "  first-reg STEP_COUNTING failed: ${e.message}")
            }
            delay(5000L)

            awaitSilentHistorySync("first-registration")
            // The patch from RingState runs only after a finished SpO₂ session.
            if (spo2Done) {
                patchRecentBloodOxygenFromRingState("first-registration")
            }

            // The store is marked done only after the whole chain runs, so an early return or an
            // exception leaves it pending for a later run.
            FirstRegistrationMetricsStore.markDone(context, userId)
            markAutoSpo2CheckAttempted()
            Log.d(TAG, "✅ first-registration metrics queue done")
        } catch (e: Exception) {
            Log.e(TAG, "first-registration metrics queue failed: ${e.message}")
        } finally {
            suppressLiveMeasurementDbPersist = false
        }
    }

    /** 首次注册静默心率：只发起协议，不向 App 展示心率。 */
    private suspend fun awaitSilentHeartRateMeasurement(durationSec: Byte): Boolean {
        // The duration byte is read as unsigned (0 to 255 seconds) and 20 s of grace is added, so
        // the default 30 gives a 50_000 ms timeout.
        val timeoutMs = (durationSec.toInt() and 0xFF) * 1000L + 20_000L
        val result = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Boolean> { cont ->
                if (RingState.isMeasuring.value) {
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                // Several callbacks can fire for one session, and resuming a continuation twice
                // throws, so only the first result is delivered.
                var doneLatch = false
                fun finishOnce(ok: Boolean) {
                    if (doneLatch) return
                    doneLatch = true
                    if (cont.isActive) cont.resume(ok)
                }
                val started = startHeartRateMeasurement(object : HeartRateMeasurementCallbacks {
                    override fun onMeasurementStarted() {}
                    override fun onHeartRateReceived(data: HeartRateData) {
                        // 静默：不更新 UI、不写 DB
                    }
                    override fun onMeasurementFinished(finalData: HeartRateData?, resultCode: Int, errorType: Int) {
                        finishOnce(false)
                    }
                    override fun onMeasurementError(errorType: Int, errorCode: Int, message: String) {
                        finishOnce(false)
                    }
                }, durationSec)
                if (!started) finishOnce(false)
            }
        }
        // A null result means the timeout cancelled the wait, so the session is ended here to keep
        // the ring from still measuring when SpO₂ is sent.
        if (result == null) {
            Log.w(TAG, "  first-reg HR session timed out after ${timeoutMs}ms")
            ensureMeasurementSessionEnded()
            return false
        }
        return result
    }

}
