package com.bellavia.ring.sdk

import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import com.bellavia.ring.data.RingState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Ring SDK: measurement error reporting, bound-device auto-connect with retries,
// foreground resume handling and silent history sync.
class RingSDK {

    private lateinit var mainHandler: Handler

    private lateinit var prefs: SharedPreferences

    private lateinit var scope: CoroutineScope

    private lateinit var bluetoothManager: RingBluetoothManager

    private var appBackgroundedAtMs: Long = 0L

    private var appWasInBackground: Boolean = false

    private var autoConnectAttemptCount: Int = 0

    private var autoConnectJob: Job? = null

    private var autoConnectSessionId: Int = 0

    private var lastAutoSpo2CheckAtMs: Long = 0L

    private var resumeAutoConnectJob: Job? = null

    @Volatile
    private var suppressLiveMeasurementDbPersist: Boolean = false

    /** Guards against starting a duplicate READ_HISTORY while a history sync is running. */
    private val historySyncInProgress = AtomicBoolean(false)

    // ── 手动测量 ────────────────────────────────────────────────

    fun onMeasurementError(code: Int) {
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
        // Measuring state is reset even in silent mode; only the user-facing error message is
        // suppressed.
        if (suppressLiveMeasurementDbPersist) {
            Log.w("RingSDK", "Silent measurement error (suppressed UI): code=$code")
            return
        }
        RingState.measurementError.value = when (code) {
            0 -> "戒指未佩戴，请戴上后重试"
            2 -> "戒指正在充电，请断开充电后重试"
            -2 -> "启动测量失败，请确认戒指已连接"
            4 -> "戒指正忙，请稍后重试"
            else -> "测量失败 (code=$code)"
        }
    }

    fun clearMeasurementError() {
        RingState.measurementError.value = null
    }

    // ── 自动重连 ────────────────────────────────────────────────

    /** 是否已有绑定设备 */
    fun hasBoundDevice(): Boolean = prefs.getString("bound_mac", null) != null

    /** 自动重连上次绑定的戒指 */
    fun tryAutoConnectToBoundDevice() {
        val status = RingState.connectionStatus.value
        if (status.isConnected()) return

        val mac = prefs.getString("bound_mac", null) ?: return
        if (autoConnectAttemptCount >= 2) {
            Log.d("RingSDK", "Auto-connect: max attempts reached for current session, skip")
            return
        }
        if (autoConnectJob?.isActive == true) {
            Log.d("RingSDK", "Auto-connect already in progress, skip")
            return
        }
        // A manual or other connect already in progress is left alone rather than competing with
        // it.
        if (status.isConnecting()) {
            Log.d("RingSDK", "Manual/other connect in progress, skip auto-connect")
            return
        }

        startAutoConnectWithRetry(mac)
    }

    private fun resetAutoConnectSession(reason: String) {
        autoConnectAttemptCount = 0
        RingState.autoConnectGiveUpMessage.value = null
        Log.d("RingSDK", "Auto-connect session reset: $reason")
    }

    fun markAppBackgrounded() {
        appWasInBackground = true
        appBackgroundedAtMs = System.currentTimeMillis()
    }

    fun onAppForegroundResume() {
        val wasBackground = appWasInBackground
        appWasInBackground = false
        val now = System.currentTimeMillis()
        // If no background timestamp was recorded, the background time counts as 0.
        val backgroundMs = if (appBackgroundedAtMs > 0L) now - appBackgroundedAtMs else 0L

        if (wasBackground && bluetoothManager.isConnected) {
            val lastSpo2Attempt = lastAutoSpo2CheckAtMs
            // A zero timestamp means no check was ever attempted, which does not count as a missed
            // periodic check. 300_000 ms is 5 minutes.
            val missedPeriodicSpo2 = lastSpo2Attempt > 0L &&
                now - lastSpo2Attempt >= 300_000L
            val needCatchUpSpo2 = backgroundMs >= 300_000L || missedPeriodicSpo2
            // onFinished is posted to the main handler even when the sync is skipped, so the SpO2
            // attempt is always recorded here.
            syncHistorySilently("foreground resume") {
                markAutoSpo2CheckAttempted()
                if (needCatchUpSpo2) {
                    Log.d(
                        "RingSDK",
                        "▶ foreground resume spo2 catch-up: background=${backgroundMs / 1000}s " +
                            "periodicMissed=$missedPeriodicSpo2"
                    )
                    scope.launch { spo2CatchUpCoroutine() }
                }
            }
        }
        if (wasBackground && !bluetoothManager.isConnected) {
            prepareAutoConnectRoundAfterForeground(backgroundMs)
        }

        // Cleared so a later resume without markAppBackgrounded sees 0 background time.
        appBackgroundedAtMs = 0L
        scheduleAutoConnectOnResumeIfNeeded()
    }

    /**
     * 前台恢复时重置自动连接轮次。
     * 后台时间较短且自动连接仍在进行时，保留当前轮次。
     */
    private fun prepareAutoConnectRoundAfterForeground(backgroundMs: Long) {
        RingState.autoConnectGiveUpMessage.value = null
        val longBackground = backgroundMs >= 30_000L
        val retryInProgress = autoConnectJob?.isActive == true

        // A short background (under 30 s) with retries still running keeps the current round and
        // its attempt count.
        if (!longBackground && retryInProgress) {
            Log.d("RingSDK", "Foreground resume: keep in-progress auto-connect (background=${backgroundMs}ms)")
            return
        }

        Log.d(
            "RingSDK",
            "Foreground resume: reset auto-connect round " +
                "(background=${backgroundMs}ms long=$longBackground)"
        )
        autoConnectSessionId++
        autoConnectJob?.cancel()
        autoConnectJob = null
        autoConnectAttemptCount = 0
        abortAutoConnectAttempt()
        bluetoothManager.clearConnectionError()
        // Error UI stays suppressed after the reset; only the finally block of an auto-connect job
        // in the current session turns it back off.
        bluetoothManager.suppressConnectionErrorUi = true
        RingState.suppressConnectionErrorToast.value = true
    }

    /** 仅在已连接且未充电时静默同步历史数据；不弹同步成功/失败 UI */
    fun syncHistorySilently(reason: String = "silent", onFinished: (() -> Unit)? = null) {
        if (!bluetoothManager.isConnected) {
            onFinished?.let { mainHandler.post(it) }
            return
        }
        if (bluetoothManager.isRingCharging()) {
            Log.d("RingSDK", "Silent history sync skipped ($reason) — ring charging")
            onFinished?.let { mainHandler.post(it) }
            return
        }
        Log.d("RingSDK", "▶ READ_HISTORY silent ($reason)")
        // A running sync is not doubled, but the caller's onFinished still runs.
        if (historySyncInProgress.get()) {
            Log.d("RingSDK", "  silent history already in progress — run onFinished without duplicate READ_HISTORY")
            onFinished?.let { mainHandler.post(it) }
            return
        }
        // onFinished is posted before the follow-up history coroutine is launched.
        readHistoryFromDevice(showSyncUi = false) {
            onFinished?.let { mainHandler.post(it) }
            scope.launch { historySyncCoroutine() }
        }
    }

    private fun scheduleAutoConnectOnResumeIfNeeded() {
        if (!hasBoundDevice()) return
        if (RingState.connectionStatus.value.isConnected()) return

        cancelResumeAutoConnect()
        resumeAutoConnectJob = scope.launch {
            try {
                // Status is read again after the 5 s wait, because a connect may have started or
                // finished meanwhile.
                delay(5_000L)
                val status = RingState.connectionStatus.value
                if (status.isConnected()) {
                    Log.d("RingSDK", "Resume delayed auto-connect: already connected")
                    return@launch
                }
                if (status.isConnecting()) {
                    Log.d("RingSDK", "Resume delayed auto-connect: connect in progress, skip")
                    return@launch
                }
                Log.d("RingSDK", "Resume delayed auto-connect: triggering tryAutoConnect")
                tryAutoConnectToBoundDevice()
            } finally {
                resumeAutoConnectJob = null
            }
        }
    }

    private fun startAutoConnectWithRetry(mac: String) {
        if (autoConnectAttemptCount >= 2) {
            Log.d("RingSDK", "Auto-connect: max attempts reached for current session, skip")
            return
        }
        autoConnectJob?.cancel()
        val sessionId = ++autoConnectSessionId
        autoConnectJob = scope.launch {
            var attemptConnected = false
            // Auto-connect is marked as not user-initiated, and its error toasts stay muted until
            // the job ends.
            RingState.userInitiatedRingConnect.value = false
            RingState.suppressConnectionErrorToast.value = true
            try {
            // autoConnectAttemptCount is not reset on failure, so after two failed attempts
            // auto-connect stays off until resetAutoConnectSession or a foreground round reset
            // sets it back to 0.
            while (autoConnectAttemptCount < 2) {
                if (bluetoothManager.isConnected) {
                    Log.d("RingSDK", "Auto-connect: already connected")
                    resetAutoConnectSession("connected")
                    attemptConnected = true
                    break
                }
                autoConnectAttemptCount++
                val attempt = autoConnectAttemptCount
                Log.d("RingSDK", "Auto-connect attempt $attempt/2 → $mac")
                bluetoothManager.clearConnectionError()
                bluetoothManager.connectToDeviceByMac(mac)
                val connected = awaitConnectAttemptFinished()
                if (connected) {
                    attemptConnected = true
                    Log.d("RingSDK", "Auto-connect succeeded on attempt $attempt")
                    resetAutoConnectSession("connected")
                    break
                }
                // prepareAutoConnectRoundAfterForeground bumps autoConnectSessionId and cancels
                // this job, so a stale loop must stop here and not touch the shared state.
                if (sessionId != autoConnectSessionId) return@launch
                // The wait only falls between attempts; after attempt 2 the loop ends at once.
                if (attempt < 2) delay(5_000L)
            }
            if (sessionId != autoConnectSessionId) return@launch
            if (!attemptConnected && autoConnectAttemptCount >= 2) {
                Log.w("RingSDK", "Auto-connect failed after 2 attempts")
                bluetoothManager.clearConnectionError()
                // A connect left pending by the last failed attempt is aborted so it cannot finish
                // after the round has given up.
                if (RingState.connectionStatus.value.isConnecting()) {
                    abortAutoConnectAttempt()
                }
                scheduleAutoConnectGiveUpIfNeeded(sessionId)
            }
            } finally {
                // A newer session owns the connection-error state; leave it untouched
                if (sessionId != autoConnectSessionId) return@launch
                bluetoothManager.clearConnectionError()
                bluetoothManager.suppressConnectionErrorUi = false
                RingState.suppressConnectionErrorToast.value = false
                autoConnectJob = null
            }
        }
    }

}
