package com.bellavia.ring.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lm.sdk.LmAPI
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.RingHealthDatabase
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class RingSDK(
    private val context: Context,
    private val bluetoothManager: RingBluetoothManager,
    private val scope: CoroutineScope,
) {
    
    companion object {
        private const val TAG = "RingSDK"
    }
    
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 避免重复触发导致同一段时间范围被 READ_HISTORY 多次 */
    private val historySyncInProgress = AtomicBoolean(false)

    private val postConnectHeavyWorkPending = AtomicBoolean(false)
    private var postConnectJob: Job? = null
    private var linkLostReconnectJob: Job? = null
    private var autoConnectJob: Job? = null

    /** 本次历史同步的增量起点（毫秒） */
    @Volatile
    private var lastHistoryIncrementalFromMs: Long = 0L

    private fun cancelPostConnectJob() {
        postConnectJob?.cancel()
        postConnectJob = null
    }

    private fun runPostConnectHeavyWork() {
        // A disconnect drops the work without marking it pending. Only charging defers it to
        // resumePostConnectHeavyWorkIfNeeded.
        if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) {
            if (bluetoothManager.isRingCharging()) {
                postConnectHeavyWorkPending.set(true)
            }
            return
        }
        Log.d(TAG, "▶ initial READ_HISTORY（完成后 SET_COLLECTION + STEP_COUNTING）")
        readHistoryFromDevice {
            scope.launch {
                // Connection and charging state are rechecked after each delay, because either can
                // change between ring commands.
                delay(350)
                if (!bluetoothManager.isConnected()) return@launch
                if (bluetoothManager.isRingCharging()) {
                    postConnectHeavyWorkPending.set(true)
                    return@launch
                }
                startAllCollection()
                delay(500)
                if (bluetoothManager.isConnected() && !bluetoothManager.isRingCharging()) {
                    startStepCounting()
                } else if (bluetoothManager.isRingCharging()) {
                    postConnectHeavyWorkPending.set(true)
                }
            }
        }
    }

    /**
     * 链路断开后的应用层定时兜底：5 秒后若仍绑定设备且未连接，
     * 则再次调用 [tryAutoConnectToBoundDevice] 并等待其完成。
     */
    private fun scheduleLinkLostReconnect() {
        if (!hasBoundDevice()) return
        // Cancels any earlier timer so only one delayed reconnect is pending.
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = scope.launch {
            delay(5_000L)
            if (bluetoothManager.isConnected()) return@launch
            Log.i(TAG, "链路断开后自动重连")
            tryAutoConnectToBoundDevice()
            // Waiting for the auto-connect keeps linkLostReconnectJob non-null until that attempt
            // has finished.
            autoConnectJob?.join()
            linkLostReconnectJob = null
        }
    }

    
    /**
     * 指环充电结束后，若之前因充电推迟了「历史 + 测量」，在此补跑。
     */
    private fun resumePostConnectHeavyWorkIfNeeded() {
        // compareAndSet clears the flag exactly once. If the ring is still charging, the flag is
        // re-armed. If it is disconnected, the deferred work is dropped.
        if (!postConnectHeavyWorkPending.compareAndSet(true, false)) return
        if (bluetoothManager.isConnected() && !bluetoothManager.isRingCharging()) {
            Log.i(TAG, "指环结束充电，补跑推迟的历史同步与测量")
            runPostConnectHeavyWork()
        } else if (bluetoothManager.isRingCharging()) {
            postConnectHeavyWorkPending.set(true)
        }
    }

    /**
     * 仅用本机时间与时区同步指环（SYNC_TIME / SYNC_TIME_ZONE），不写库、不上报。
     */

    private fun syncTimeOnlyToRing() {
        try {
            LmAPI.SYNC_TIME()
            Log.d(TAG, "  SYNC_TIME() OK")
        } catch (e: Exception) {
            Log.w(TAG, "  SYNC_TIME failed: ${e.message}")
        }
        try {
            // 设置时区
            val zone = localTimezoneOffsetHoursByte()
            LmAPI.SYNC_TIME_ZONE(zone)
            Log.d(TAG, "  SYNC_TIME_ZONE(zone=${zone}) OK")
        } catch (e: Exception) {
            // 时区同步失败不影响时间同步
        }
    }


    /**
     * Uses the offset at the current instant, so daylight saving is included. Integer division
     * truncates toward zero: +5:30 gives 5 and -3:30 gives -3. The result is clamped to -12..14,
     * which always fits in a Byte.
     */
    private fun localTimezoneOffsetHoursByte(): Byte {
        val offsetSeconds = ZoneId.systemDefault().rules
            .getOffset(Instant.now())
            .totalSeconds
        val offsetHours = offsetSeconds / 3600
        val clamped = offsetHours.coerceIn(-12, 14)
        return clamped.toByte()
    }

    /**
     * Maps a raw progress value to 0..1: NaN or negative gives 0, anything above 1.0 is read as a
     * percentage (45.0 gives 0.45), and the result is clamped. A raw 1.5 therefore becomes 0.015,
     * not 1.
     */
    internal fun normalizeHistorySyncProgress(progress: Double): Float =
        progress.takeIf { !it.isNaN() && it >= 0.0 }
            ?.let { raw -> if (raw > 1.0) raw / 100.0 else raw }
            ?.toFloat()
            ?.coerceIn(0f, 1f)
            ?: 0f

    
    /**
     * 与 ringDemo 一致：仅调用一次 READ_HISTORY（single-shot），不串联 AUTO+READ，避免 LmAPI 内 listener NPE。
     *
     * @param showSyncUi 是否更新同步进度 UI
     * @param onFinished 同步结束后在主线程只调用一次；缺少 created_at 而跳过同步时也会调用。
     */
    private fun readHistoryFromDevice(showSyncUi: Boolean = true, onFinished: (() -> Unit)? = null) {
        // A duplicate call returns here without ever invoking its own onFinished, so callers
        // chained on onFinished get nothing.
        if (!historySyncInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "readHistoryFromDevice: sync already running, skip duplicate")
            return
        }
        // Both guards make release and finish idempotent, because the session terminal callback
        // and the start path can each reach releaseHistorySyncOnce.
        val releasedOnce = AtomicBoolean(false)
        val finishedOnce = AtomicBoolean(false)
        if (showSyncUi) {
            // 切到主线程更新 UI 状态
            mainHandler.post {
                // 同步开始前清空历史摘要，避免复用旧结果
                AppState.pendingPostSyncAlertMessages = emptyList()
                AppState.syncHealthAlertPeriod = null
                AppState.syncAbnormalAlertRows = emptyList()
                RingState.historySyncActive.value = true
                RingState.historySyncProgress.value = 0f
            }
        }

        val terminated = Ref.BooleanRef()
        val received = Ref.BooleanRef()
        val dbInserts = Ref.IntRef()
        // With no current device, the local-latest query runs against the literal "Unknown" key
        // and normally falls through to the 30-day window.
        val macForHistory = bluetoothManager.getCurrentDevice()?.address ?: "Unknown"

        // runBlocking holds the calling thread until the database query returns.
        val startSec: Long = runBlocking(Dispatchers.IO) {
            try {
                val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
                val latest = dao.getLatestByMac(macForHistory)
                if (latest != null) {
                    Log.d(TAG, "  HISTORY incremental from latest ts=${latest.timestamp} mac=$macForHistory")
                    (latest.timestamp / 1000L).coerceAtLeast(0L)
                } else {
                    // 本地无记录：从 30 天前的本地零点开始
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DAY_OF_YEAR, -30)
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    val secs = cal.timeInMillis / 1000L
                    Log.d(TAG, "  HISTORY no local rows for mac=$macForHistory — from 30d ago (sec=$secs)")
                    secs
                }
            } catch (e: Exception) {
                // On a query failure the window is shortened to 7 days instead of 30.
                Log.e(TAG, "  HISTORY failed to query local latest — fallback to 7d", e)
                // 查询失败：从 7 天前的本地零点开始
                val cal = Calendar.getInstance()
                cal.add(Calendar.DAY_OF_YEAR, -7)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                cal.timeInMillis / 1000L
            }
        }

        // created_at 为同步硬门槛：缺失时必须中止，不能继续 READ_HISTORY。
        val createdAtMs: Long? = runBlocking(Dispatchers.IO) {
            fetchUserCreatedAtMs()
        }
        if (createdAtMs != null && createdAtMs > 0L) {
            // This is only set when created_at is present. invokeFinishedOnce reads it later as
            // the lower bound for post-sync alerts.
            lastHistoryIncrementalFromMs = 1000L * startSec
            Log.d(
                TAG,
                "▶ READ_HISTORY(0x01) single-shot — thread=${Thread.currentThread().name} startSec=$startSec (ringDemo 未串联 AUTO+READ；两阶段易触发 LmAPI 内 listener NPE)",
            )
            Log.d(TAG, "  HISTORY apply created_at cutoff(ms)=$createdAtMs")
            // 生成时间窗日志，便于追踪同步范围（仅看分钟级）
            val windowLogFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // These are mutable holders so the local functions and runnables share one reference.
            // releaseHistorySyncOnce can then cancel whatever start or watchdog runnable is posted
            // at that moment.
            val historyListenerBox = Ref.ObjectRef<HistorySessionRunnable?>().apply { element = null }
            val startRunnableBox = Ref.ObjectRef<Runnable?>().apply { element = null }
            val watchdogRunnableBox = Ref.ObjectRef<Runnable?>().apply { element = null }

            // 只回调一次：触发同步后的后台处理，并在主线程通知调用方
            fun invokeFinishedOnce() {
                if (!finishedOnce.compareAndSet(false, true)) return
                val incrementalFromMs = lastHistoryIncrementalFromMs
                var mac: String? = null
                try {
                    mac = bluetoothManager.getCurrentDevice()?.address
                } catch (e: Exception) {
                    // 读取当前设备失败时按无设备处理
                }
                // Alerts are built only when the UI is shown and a MAC is readable. Daily stats
                // are refreshed in every case.
                if (showSyncUi && mac != null) {
                    scope.launch(Dispatchers.IO) {
                        buildPostSyncHealthAlerts(mac, incrementalFromMs)
                    }
                }
                scope.launch(Dispatchers.IO) {
                    refreshDailyStatsFromDb()
                }
                if (onFinished != null) {
                    try {
                        mainHandler.post { onFinished() }
                    } catch (e: Exception) {
                        Log.e(TAG, "readHistory onFinished failed: ${e.message}")
                    }
                }
            }

            // 释放同步锁并收起进度条，之后只回调一次 onFinished
            fun releaseHistorySyncOnce() {
                if (!releasedOnce.compareAndSet(false, true)) return
                // Drops pending start and watchdog callbacks so neither fires after the session
                // has been released.
                watchdogRunnableBox.element?.let { mainHandler.removeCallbacks(it) }
                startRunnableBox.element?.let { mainHandler.removeCallbacks(it) }
                if (showSyncUi) {
                    mainHandler.post {
                        // Shows a full bar for one second. The sync lock stays held during that
                        // second, so a new sync cannot start before the UI resets.
                        RingState.historySyncActive.value = true
                        RingState.historySyncProgress.value = 1f
                    }
                    mainHandler.postDelayed({
                        historySyncInProgress.set(false)
                        mainHandler.post {
                            RingState.historySyncActive.value = false
                            RingState.historySyncProgress.value = 0f
                            invokeFinishedOnce()
                        }
                    }, 1_000L)
                } else {
                    historySyncInProgress.set(false)
                    mainHandler.post {
                        invokeFinishedOnce()
                    }
                }
            }

            // 同步会话结束时记录统计并统一收尾
            fun onHistorySessionTerminal(reason: String) {
                terminated.element = true
                Log.d(TAG, "▶ HISTORY $reason received=${received.element} dbInserts=${dbInserts.element}")
                releaseHistorySyncOnce()
            }

            historyListenerBox.element = HistorySessionRunnable(
                sdk = this@RingSDK,
                showSyncUi = showSyncUi,
                terminated = terminated,
                received = received,
                dbInserts = dbInserts,
                windowLogFormatter = windowLogFormatter,
                createdAtMs = createdAtMs,
                onSessionTerminal = ::onHistorySessionTerminal,
            )
            val startRunnable = Runnable {
                startHistoryReadSession(
                    startSec,
                    historyListenerBox,
                    watchdogRunnableBox,
                    terminated,
                    ::releaseHistorySyncOnce,
                )
            }
            startRunnableBox.element = startRunnable
            // 延迟 800ms 再发 READ_HISTORY
            mainHandler.postDelayed(startRunnable, 800L)
            return
        }

        Log.w(TAG, "  HISTORY skipped: missing /api/user/me.created_at (required before sync)")
        historySyncInProgress.set(false)
        // Sync is refused without created_at, but onFinished is still posted so callers chained on
        // it continue.
        if (showSyncUi) {
            mainHandler.post {
                RingState.historySyncActive.value = false
                RingState.historySyncProgress.value = 0f
            }
        }
        if (onFinished != null) {
            try {
                mainHandler.post { onFinished() }
            } catch (e: Exception) {
                Log.e(TAG, "readHistory onFinished failed after created_at guard: ${e.message}")
            }
        }
    }
    
}
