/*
 * Drives a Bluetooth health ring from the app side. It forwards connection callbacks to
 * RingBluetoothManager and runs a post-connect pipeline: time sync, a history read, then SpO2
 * checks every 5 minutes. It also starts and stops heart-rate and SpO2 measurements, writing
 * results to RingState and the local RingHealthDatabase. Shared state lives in RingState flows, in
 * a SharedPreferences file (the bound device and a cached account creation time) and in a few Job
 * and flag fields, mostly touched from the main-dispatched scope. One lock lets only one
 * READ_HISTORY run at a time, and no history read starts until the account's created_at is known.
 * Auto-connect runs in sessions of at most two attempts; each cancel or restart increments
 * autoConnectSessionId, and older coroutines compare against it before changing shared state.
 */
package com.bellavia.ring.sdk

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.local.SleepMorningWindowMeta
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.data.local.SleepStatisticsWindow
import com.bellavia.ring.data.local.aggregateSleepNightFromRows
import com.bellavia.ring.data.local.computeSleepMorningMetaFromRows
import com.bellavia.ring.data.local.mainNightBroadWindowMs
import com.bellavia.ring.data.local.mainNightSleepBoundsFromRows
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.network.CloudBaseResponse
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import com.bellavia.ring.ml.PPGPreprocessor
import com.bellavia.ring.ml.PPGWindowManager
import com.bellavia.ring.ml.TFLiteInference
import com.google.gson.Gson
import com.lm.sdk.LmAPI
import com.lm.sdk.LogicalApi
import com.lm.sdk.inter.IHistoryListener
import com.lm.sdk.mode.DistanceCaloriesBean
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.json.JSONObject

/**
 * 戒指 SDK - 封装蓝牙健康数据监测功能
 */
class RingSDK(context: Context) {
    /**
     * The application context is kept instead of the one passed in, so this long-lived object
     * holds no reference to a caller such as an Activity; every database, preferences and
     * inference call below uses it.
     */
    internal val context: Context = context.applicationContext
    /**
     * All link actions (scan, connect, disconnect, abort) and the charging state queried
     * throughout go through this manager; the onBle callbacks below forward their codes to its
     * handle methods before deciding on follow-up work.
     */
    internal val bluetoothManager = RingBluetoothManager(this.context)
    /**
     * Set when the post-connect history read and measurements were skipped because the ring was
     * charging; onBattery replays them once charging ends, and disconnect clears it so nothing is
     * replayed after a deliberate disconnect.
     */
    private val postConnectHeavyWorkPending = AtomicBoolean(false)
    /**
     * Holds bound_mac and bound_name for the last connected ring and user_created_at_ms, the
     * cached account creation time that gates every history sync.
     */
    private val prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Main-dispatched with a SupervisorJob, so one failing child coroutine does not cancel the
     * others; database and network work is moved to Dispatchers.IO with withContext or
     * launch(Dispatchers.IO).
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Used for UI-state updates, for posting onFinished callbacks, and for the delayed
     * READ_HISTORY start and 60 s watchdog runnables, which releaseHistorySyncOnce removes again
     * with removeCallbacks.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /** 避免重复触发导致同一段时间范围被 READ_HISTORY 多次 */
    internal val historySyncInProgress = AtomicBoolean(false)
    /** 本次历史同步的增量起点（毫秒） */
    @Volatile
    private var lastHistoryIncrementalFromMs: Long = 0L
    /**
     * Readable from anywhere but assignable only from inside the module.
     */
    @Volatile
    var lastDiagnosisPpgWindow: FloatArray? = null
        internal set

    /**
     * Optional callback invoked with real-time waveform text.
     */
    @Volatile
    var ppgWaveformListener: ((String) -> Unit)? = null

    /**
     * When set, startHeartRateMeasurement posts the start to the main thread through this lambda
     * instead of calling LmAPI.GET_HEART_ROTA itself; the lambda receives the wrapped callbacks
     * and the duration byte.
     */
    private var mainThreadMeasurementStarter: ((HeartRateMeasurementCallbacks, Byte) -> Unit)? = null
    /**
     * Same role for startBloodOxygenMeasurement: it receives the wrapped SpO2 callbacks and the
     * waveForm byte and replaces the direct LmAPI.GET_HEART_Q2 call.
     */
    private var mainThreadBloodOxygenMeasurementStarter: ((BloodOxygenMeasurementCallbacks, Byte) -> Unit)? = null
    /**
     * The running first-registration job; the periodic post-connect loop skips its passes while
     * this job is active, and disconnect cancels it.
     */
    internal var firstRegistrationMetricsJob: Job? = null
    /** 静默测量期间不把穿插心率写入 DB（只跑协议）。 */
    @Volatile
    private var suppressLiveMeasurementDbPersist: Boolean = false
    /** 恢复时发起的自动连接任务；[scheduleAutoConnectGiveUpIfNeeded] 会等待其结束后再判定 */
    @Volatile
    private var resumeAutoConnectJob: Job? = null
    /** 当前进行中的自动连接任务（扫描或连接中） */
    private var autoConnectJob: Job? = null
    /** 自动连接会话 id，用于「尝试结束」判定时忽略过时的会话 */
    private var autoConnectSessionId = 0
    /** 自动连接单次会话内已发起的扫描/连接尝试次数（含失败重试），用于会话结束仍未连上时设置放弃提示 */
    private var autoConnectAttemptCount = 0
    /** 失联后发起重连的 Job；[scheduleAutoConnectGiveUpIfNeeded] 会等待其结束后再判定 */
    @Volatile
    private var linkLostReconnectJob: Job? = null
    /**
     * The single post-connect pipeline for the current link; cancelPostConnectJob cancels and
     * clears it before a new one starts, and on timeouts, failures and disconnect.
     */
    private var postConnectJob: Job? = null
    /**
     * Set by markAppBackgrounded and consumed by onAppForegroundResume, which derives the
     * background duration from appBackgroundedAtMs and then resets it to 0.
     */
    private var appWasInBackground = false
    private var appBackgroundedAtMs = 0L
    /**
     * Wall-clock time of the last automatic SpO2 check attempt; 0 means none yet, and
     * onAppForegroundResume then does not count a missed periodic check.
     */
    private var lastAutoSpo2CheckAtMs = 0L

    /**
     * Forwards the manager's connection-status and scanned-device flows to
     * ConnectionStatusCollector and ScannedDevicesCollector on the main-dispatched scope; the
     * collectors keep running while scope is active, and cleanup does not cancel scope.
     */
    fun initialize() {
        // 观察连接状态变化
        scope.launch {
            // Each call to initialize launches another pair of collectors.
            bluetoothManager.connectionState.collect { status ->
                Log.d(TAG, "Connection status: $status")
                ConnectionStatusCollector.emit(status)
            }
        }
        
        // 观察扫描到的设备
        scope.launch {
            bluetoothManager.scannedDevices.collect { devices ->
                Log.d(TAG, "Scanned devices: ${devices.size}")
                ScannedDevicesCollector.emit(devices)
            }
        }
        
        Log.d(TAG, "RingSDK initialized")
    }

    /**
     * Registering a starter switches startHeartRateMeasurement from the direct LmAPI call to a
     * post on mainHandler; the starter stays in place until clearMainThreadMeasurementStarter is
     * called.
     */
    fun setMainThreadMeasurementStarter(
        starter: (HeartRateMeasurementCallbacks, Byte) -> Unit
    ) {
        mainThreadMeasurementStarter = starter
        Log.d(TAG, "mainThreadMeasurementStarter registered")
    }

    fun setMainThreadBloodOxygenMeasurementStarter(
        starter: (BloodOxygenMeasurementCallbacks, Byte) -> Unit
    ) {
        mainThreadBloodOxygenMeasurementStarter = starter
        Log.d(TAG, "mainThreadBloodOxygenMeasurementStarter registered")
    }

    /**
     * After clearing, heart-rate starts fall back to calling LmAPI directly on whatever thread
     * calls startHeartRateMeasurement.
     */
    fun clearMainThreadMeasurementStarter() {
        mainThreadMeasurementStarter = null
        Log.d(TAG, "mainThreadMeasurementStarter cleared")
    }

    fun clearMainThreadBloodOxygenMeasurementStarter() {
        mainThreadBloodOxygenMeasurementStarter = null
        Log.d(TAG, "mainThreadBloodOxygenMeasurementStarter cleared")
    }

    /**
     * Cancels the auto-connect, link-lost and resume reconnect jobs before handing over to
     * bluetoothManager.cleanup; the post-connect job and the bound device in prefs are not touched
     * here.
     */
    fun cleanup() {
        cancelAutoConnect()
        cancelResumeAutoConnect()
        bluetoothManager.cleanup()
        Log.d(TAG, "RingSDK cleanup completed")
    }

    fun startScanning() = bluetoothManager.startScanning()

    fun stopScanning() = bluetoothManager.stopScanning()

    /**
     * A user-chosen device ends any auto-connect session: the attempt counter and give-up message
     * are reset and pending reconnects are cancelled. userInitiatedRingConnect stays true until a
     * code-7 success clears it or an auto-connect loop starts.
     */
    fun connectToDevice(device: BluetoothDevice) {
        resetAutoConnectSession("manual connect")
        cancelAutoConnect()
        cancelResumeAutoConnect()
        stopScanning()
        RingState.userInitiatedRingConnect.value = true
        bluetoothManager.connectToDevice(device)
    }

    /**
     * Unlike connectToDevice, this leaves the auto-connect counters, jobs and
     * userInitiatedRingConnect untouched; it only stops scanning first.
     */
    fun connectToDeviceByMac(mac: String) {
        stopScanning()
        bluetoothManager.connectToDeviceByMac(mac)
    }

    /**
     * @param clearBinding When true (default), also resets the auto-connect session and
     * clears the saved bound device.
     */
    fun disconnect(clearBinding: Boolean = true) {
        // Every job tied to the link is cancelled and the charging-deferred flag cleared before
        // the link is torn down, so a later charge change cannot replay history work for this
        // link. With clearBinding false the bound MAC stays, so hasBoundDevice remains true for
        // the foreground-resume reconnect.
        cancelPostConnectJob()
        firstRegistrationMetricsJob?.cancel()
        firstRegistrationMetricsJob = null
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = null
        postConnectHeavyWorkPending.set(false)
        cancelAutoConnect()
        cancelResumeAutoConnect()
        stopScanning()
        bluetoothManager.disconnect()
        if (clearBinding) {
            resetAutoConnectSession("user disconnect")
            clearBoundDevice()
        }
    }

    fun clearConnectionError() = bluetoothManager.clearConnectionError()

    fun isConnected(): Boolean = bluetoothManager.isConnected()

    fun onBleConnecting(code: Int) {
        bluetoothManager.handleBleConnecting(code)
    }

    // 已连接时的超时只视为指令超时，不断开链路
    fun onBleTimeout() {
        // Decides by the shared connection status: while connecting or disconnected, the timeout
        // goes to bluetoothManager and the pending post-connect pipeline is dropped; while
        // connected, only a warning is logged.
        val connectionStatus = RingState.connectionStatus.value
        val linkConnected = connectionStatus.isConnected
        
        if (connectionStatus.isConnecting) {
            bluetoothManager.handleBleTimeout()
            cancelPostConnectJob()
        } else if (linkConnected) {
            Log.w(TAG, "onBleTimeout while connected — command timeout, keep link monitoring")
        } else {
            bluetoothManager.handleBleTimeout()
            cancelPostConnectJob()
        }
    }

    fun onBleConnectionFailed(code: Int) {
        // A failure reported on a live link is treated as a lost link. The manager records it and
        // its error is cleared, so no connection error is shown. The auto-connect session restarts
        // with zero attempts, and a reconnect is scheduled 5 s out if a device is bound.
        if (bluetoothManager.isConnected()) {
            Log.w(TAG, "onBleConnectionFailed(code=$code) while connected — link lost")
            bluetoothManager.handleBleLinkLost(code)
            cancelPostConnectJob()
            bluetoothManager.clearConnectionError()
            resetAutoConnectSession("link lost")
            scheduleLinkLostReconnect()
            return
        }
        // Charging is read before handleBleConnectionFailed runs, so the decision uses the state
        // at the moment the failure arrived; only a failure while charging clears the error and
        // schedules a reconnect.
        val wasCharging = bluetoothManager.isRingCharging()
        bluetoothManager.handleBleConnectionFailed(code)
        cancelPostConnectJob()
        if (wasCharging) {
            bluetoothManager.clearConnectionError()
            scheduleLinkLostReconnect()
        }
    }
    
    // 蓝牙连接成功回调，仅 code == 7 时执行连接后流程
    fun onBleConnectionSucceeded(code: Int) {
        Log.d(TAG, "▶ onBleConnectionSucceeded(code=$code)")
        // Every code goes to bluetoothManager first; only the follow-up flow below depends on the
        // code.
        bluetoothManager.handleBleConnectionSucceeded(code)
        if (code != 7) {
            Log.d(TAG, "  skipping post-connect flow — waiting for code==7")
            return
        }

        // Clearing userInitiatedRingConnect and resetting the session here means a later link loss
        // starts a fresh two-attempt auto-connect round.
        RingState.userInitiatedRingConnect.value = false

        resetAutoConnectSession("connected")
        // afterBleConnectionSucceeded runs in its own coroutine, separate from postConnectJob, so
        // cancelPostConnectJob does not stop it.
        scope.launch { afterBleConnectionSucceeded() }
        
        // Stores the MAC and name that hasBoundDevice and tryAutoConnectToBoundDevice read;
        // reading the device can throw SecurityException when the Bluetooth permission is missing,
        // and then nothing is saved because apply is never reached.
        bluetoothManager.getCurrentDevice()?.let { device ->
            try {
                prefs.edit()
                    .putString(KEY_BOUND_MAC, device.address)
                    .putString(KEY_BOUND_NAME, device.name)
                    .apply()
                Log.d(TAG, "  bound device saved: ${device.address}")
            } catch (e: SecurityException) {
                Log.w(TAG, "  cannot save device info: ${e.message}")
            }
        }

        Log.d(TAG, "  scheduling post-connect pipeline in ${POST_CONNECT_DELAY_MS}ms")
        // Any earlier pipeline is cancelled before the new one is assigned, so at most one
        // pipeline runs per link.
        cancelPostConnectJob()
        postConnectJob = scope.launch {
            delay(POST_CONNECT_DELAY_MS)

            // The link is rechecked after the 5000 ms wait and again after the time sync, since
            // either step can outlast the connection.
            if (!bluetoothManager.isConnected()) {
                Log.w(TAG, "  device disconnected before time sync — aborting")
                return@launch
            }
            syncTimeOnlyToRing()

            if (!bluetoothManager.isConnected()) {
                Log.w(TAG, "  device disconnected after time sync — aborting")
                return@launch
            }
            // 充电中推迟 READ_HISTORY / 自动测血氧
            if (bluetoothManager.isRingCharging()) {
                Log.i(TAG, "  指环充电中：推迟 READ_HISTORY / 自动测量，降低充电时 BLE 断连概率")
                postConnectHeavyWorkPending.set(true)
            } else {
                runPostConnectHeavyWork()
            }

            if (!bluetoothManager.isConnected()) return@launch

            // Start periodic tasks for this connection session
            delay(AUTO_SPO2_CHECK_INTERVAL_MS)
            // The first periodic pass comes 300000 ms (5 min) after the initial work and then
            // every 300000 ms. The loop ends as soon as the link is gone or the job is cancelled.
            while (true) {
                if (!bluetoothManager.isConnected()) break

                // Charging or a running first-registration queue each skip a whole pass;
                // suppressLiveMeasurementDbPersist is true exactly while
                // runFirstRegistrationMetricsQueue runs.
                if (bluetoothManager.isRingCharging()) {
                    Log.d(TAG, "  periodic tasks skipped — ring charging")
                } else if (suppressLiveMeasurementDbPersist ||
                    (firstRegistrationMetricsJob?.isActive == true)
                ) {
                    Log.d(TAG, "  periodic tasks skipped — first-reg metrics queue")
                } else {
                    Log.d(TAG, "▶ periodic auto spo2 check (5 min interval)")
                    markAutoSpo2CheckAttempted()
                    // A pass first tries an SpO2 measurement if the last hour has none.
                    // READ_HISTORY and step counting run only when no measurement was started,
                    // none is running and no history sync holds the lock.
                    val spo2Triggered = triggerAutoBloodOxygenIfNeeded("periodic")
                    if (!spo2Triggered && !RingState.isMeasuring.value && !historySyncInProgress.get()) {
                        Log.d(TAG, "▶ periodic READ_HISTORY + STEP_COUNTING")
                        // HistorySyncStepCounter is launched only after the history read has
                        // finished, so the two never overlap.
                        readHistoryFromDevice {
                            scope.launch {
                                HistorySyncStepCounter(this@RingSDK)()
                            }
                        }
                    } else {
                        Log.d(
                            TAG,
                            "  periodic READ_HISTORY skipped — spo2 measuring or history sync active"
                        )
                    }
                }

                if (!bluetoothManager.isConnected()) break
                delay(AUTO_SPO2_CHECK_INTERVAL_MS)
            }
        }
    }

    private fun cancelPostConnectJob() {
        postConnectJob?.cancel()
        postConnectJob = null
    }

    /**
     * Charging marks the work pending for onBattery to replay; a disconnected ring just returns
     * without marking it, so that work is not replayed on a later charge change.
     */
    private fun runPostConnectHeavyWork() {
        if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) {
            if (bluetoothManager.isRingCharging()) {
                postConnectHeavyWorkPending.set(true)
            }
            return
        }
        Log.d(TAG, "▶ initial READ_HISTORY（完成后 SET_COLLECTION + STEP_COUNTING）")
        readHistoryFromDevice {
            scope.launch { runPostConnectHeavyWorkAfterHistory() }
        }
    }

    /**
     * 链路断开后的应用层定时兜底：5 秒后若仍绑定设备且未连接，
     * 则再次调用 [tryAutoConnectToBoundDevice] 并等待其完成。
     */
    private fun scheduleLinkLostReconnect() {
        // With no bound MAC there is no reconnect; a previous link-lost job is replaced rather
        // than stacked.
        if (!hasBoundDevice()) return
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = scope.launch {
            delay(5_000L)
            if (bluetoothManager.isConnected()) return@launch
            Log.i(TAG, "链路断开后自动重连")
            tryAutoConnectToBoundDevice()
            // Joining autoConnectJob keeps this job active until the auto-connect attempts end,
            // which scheduleAutoConnectGiveUpIfNeeded relies on when it joins
            // linkLostReconnectJob; if tryAutoConnectToBoundDevice skipped, the join returns at
            // once.
            autoConnectJob?.join()
            linkLostReconnectJob = null
        }
    }

    
    /**
     * 指环充电结束后，若之前因充电推迟了「历史 + 测量」，在此补跑。
     */
    private fun resumePostConnectHeavyWorkIfNeeded() {
        // compareAndSet clears the flag atomically, so two battery reports cannot both replay the
        // work. If the ring is charging again, the flag is set again; if the link is gone, the
        // deferred work is dropped.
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
        // Each command has its own try, so a failing SYNC_TIME does not stop the time-zone
        // command.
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
     * Whole hours only, because integer division truncates toward zero: +05:30 (19800 s) gives 5
     * and -03:30 (-12600 s) gives -3. The result is clamped to -12..14, which fits in a Byte.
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
     * Maps a progress report to 0..1. NaN or a negative value gives 0, and values above 1 are read
     * as percentages: 45.0 becomes 0.45, while 150.0 becomes 1.5 and is clamped to 1. A value of
     * 0.8 passes through unchanged.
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
        // The lock is taken first; a caller that loses the race returns at once, and its
        // onFinished is not called.
        if (!historySyncInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "readHistoryFromDevice: sync already running, skip duplicate")
            return
        }
        // Two once-latches. releasedOnce is needed because the terminal listener callback, the 60
        // s watchdog and a failed dispatch can each call releaseHistorySyncOnce. finishedOnce
        // makes the backend sync, the alerts and onFinished run once.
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

        // Mutable holders passed to ReadHistoryListener and read by the local functions:
        // onHistorySessionTerminal sets terminated and logs received and dbInserts, and the
        // watchdog reads terminated to decide whether to log a timeout.
        val terminated = Ref.BooleanRef()
        val received = Ref.BooleanRef()
        val dbInserts = Ref.IntRef()
        // Captured now for the incremental-start lookup; "Unknown" is the same string
        // onMeasurementResult stores when no device is current.
        val macForHistory = bluetoothManager.getCurrentDevice()?.address ?: "Unknown"

        // The database query and the created_at lookup run on IO inside a coroutine, so the calling
        // thread is not held.
        scope.launch {
        // Incremental start in seconds is the latest stored row's timestamp divided by 1000, e.g.
        // 1_700_000_123_456 ms gives 1_700_000_123. With no row it is local midnight 30 days back;
        // if the query throws, it is local midnight 7 days back.
        val startSec: Long = withContext(Dispatchers.IO) {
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
        val createdAtMs: Long? = withContext(Dispatchers.IO) {
            fetchUserCreatedAtMs()
        }
        // Only a positive created_at lets READ_HISTORY go ahead; the value is handed to
        // ReadHistoryListener as userCreatedAtMs.
        if (createdAtMs != null && createdAtMs > 0L) {
            // Saved in milliseconds for invokeFinishedOnce, which passes it to
            // evaluatePostSyncAlerts as the start of the newly synced range.
            lastHistoryIncrementalFromMs = 1000L * startSec
            Log.d(
                TAG,
                "▶ READ_HISTORY(0x01) single-shot — thread=${Thread.currentThread().name} startSec=$startSec (ringDemo 未串联 AUTO+READ；两阶段易触发 LmAPI 内 listener NPE)",
            )
            Log.d(TAG, "  HISTORY apply created_at cutoff(ms)=$createdAtMs")
            // 生成时间窗日志，便于追踪同步范围（仅看分钟级）
            val windowLogFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // The listener, start runnable and watchdog are held in boxes because the local
            // functions below are declared before these objects exist; releaseHistorySyncOnce
            // reads the boxes to remove whichever runnables are still queued.
            val historyListenerBox = Ref.ObjectRef<IHistoryListener?>().apply { element = null }
            val startRunnableBox = Ref.ObjectRef<Runnable?>().apply { element = null }
            val watchdogRunnableBox = Ref.ObjectRef<Runnable?>().apply { element = null }

            // 只回调一次：触发同步后的后台处理，并在主线程通知调用方
            fun invokeFinishedOnce() {
                // Runs once per sync. The alert evaluation runs only for UI syncs with a current
                // device, and the backend upload runs every time, both on IO. onFinished is posted
                // to the main thread last.
                if (!finishedOnce.compareAndSet(false, true)) return
                val incrementalFromMs = lastHistoryIncrementalFromMs
                var mac: String? = null
                try {
                    mac = bluetoothManager.getCurrentDevice()?.address
                } catch (e: Exception) {
                    // 读取当前设备失败时按无设备处理
                }
                if (showSyncUi && mac != null) {
                    scope.launch(Dispatchers.IO) {
                        evaluatePostSyncAlerts(incrementalFromMs, mac)
                    }
                }
                scope.launch(Dispatchers.IO) {
                    syncHistoryBackend()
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
                // Removing both runnables means that a release before the 800 ms delay keeps
                // READ_HISTORY from being sent, and a normal end stops the 60 s watchdog.
                if (!releasedOnce.compareAndSet(false, true)) return
                watchdogRunnableBox.element?.let { mainHandler.removeCallbacks(it) }
                startRunnableBox.element?.let { mainHandler.removeCallbacks(it) }
                // With UI, the bar shows 1 for 1000 ms while the lock is still held, so no new
                // sync can start in that window. Only after that hold is the lock freed, the bar
                // hidden and the finish chain run.
                if (showSyncUi) {
                    mainHandler.post {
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
                    // Without UI, the lock is freed at once and only the finish chain is posted.
                    historySyncInProgress.set(false)
                    mainHandler.post {
                        invokeFinishedOnce()
                    }
                }
            }

            // 同步会话结束时记录统计并统一收尾
            fun onHistorySessionTerminal(reason: String) {
                // Marks the session as ended, so a watchdog that still fires skips its timeout
                // warning.
                terminated.element = true
                Log.d(TAG, "▶ HISTORY $reason received=${received.element} dbInserts=${dbInserts.element}")
                releaseHistorySyncOnce()
            }

            // onHistorySessionTerminal is passed as the listener's end hook, so the listener can
            // end the session and free the lock through it.
            historyListenerBox.element = ReadHistoryListener(
                callbackFired = terminated,
                sdk = this@RingSDK,
                showSyncUi = showSyncUi,
                receivedAnyData = received,
                sdf = windowLogFormatter,
                userCreatedAtMs = createdAtMs,
                dbInsertCount = dbInserts,
                onSessionTerminal = ::onHistorySessionTerminal,
            )
            // The start runnable is boxed before it is posted, so an early release can remove it
            // from mainHandler.
            val startRunnable = Runnable {
                dispatchReadHistory(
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
            return@launch
        }

        // Reached when created_at is missing or not positive. The lock is freed and the UI reset
        // at once, and onFinished is still posted; neither the backend upload nor the alerts run.
        Log.w(TAG, "  HISTORY skipped: missing /api/user/me.created_at (required before sync)")
        historySyncInProgress.set(false)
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

    /**
     * Sends READ_HISTORY to the ring and arms a 60 s session timeout that releases the
     * history sync; a failed dispatch releases it immediately.
     */
    private fun dispatchReadHistory(
        startSec: Long,
        listener: Ref.ObjectRef<IHistoryListener?>,
        sessionTimeout: Ref.ObjectRef<Runnable?>,
        callbackFired: Ref.BooleanRef,
        releaseHistorySync: () -> Unit
    ) {
        // If the lock was already freed before this runnable ran, nothing is sent and no watchdog
        // is armed.
        if (!historySyncInProgress.get()) return
        Log.d(TAG, "\u25b6 dispatch READ_HISTORY(0x01, startSec=$startSec)")
        try {
            // A missing listener is turned into an exception, so it follows the same path as a
            // throwing READ_HISTORY: immediate release and no watchdog.
            val historyListener = listener.element
                ?: throw UninitializedPropertyAccessException("lateinit property listener has not been initialized")
            LmAPI.READ_HISTORY(1.toByte(), startSec, historyListener)
            Log.d(TAG, "  READ_HISTORY dispatched OK")
        } catch (e: Exception) {
            Log.e(TAG, "  READ_HISTORY threw: ${e.message}")
            releaseHistorySync()
            return
        }
        // The watchdog always releases, and the release is once-only, so this does nothing if the
        // session already ended. Its warning is logged only when the lock is still held and no
        // terminal callback was recorded.
        val timeout = Runnable {
            if (historySyncInProgress.get() && !callbackFired.element) {
                Log.w(TAG, "\u26a0\ufe0f READ_HISTORY session timed out (60000ms)")
            }
            releaseHistorySync()
        }
        sessionTimeout.element = timeout
        // The 60000 ms count starts when READ_HISTORY is sent, 800 ms after readHistoryFromDevice
        // scheduled it.
        mainHandler.postDelayed(timeout, 60000L)
    }

    internal fun isHrCollectionSession(
        hr: Int?,
        hrv: Int?,
        stress: Int?
    ): Boolean {
        // Null counts as 0, so all three must be positive: hr 72, hrv 45, stress 30 is a
        // collection session; hr 72, hrv 45, stress null is not.
        return (hr ?: 0) > 0 && (hrv ?: 0) > 0 && (stress ?: 0) > 0
    }

    /** Returns the SpO2 value when it lies in 80..100 and the record is not an HR collection session. */
    internal fun historyBloodOxygenFromBean(
        spo2: Int?,
        hrv: Int?,
        hr: Int?,
        stress: Int?
    ): Int? {
        // Example: spo2 97 with hr 70, hrv 40 and stress 0 returns 97, while the same with stress
        // 20 returns null. A spo2 of 0, null or 79 returns null before the session check.
        val spo2Valid = spo2?.takeIf { it > 0 } ?: return null
        if (spo2Valid !in 80..100) return null
        return if (isHrCollectionSession(hr, hrv, stress)) null else spo2Valid
    }

    /**
     * Treats 0 and negatives as no reading: 0 and -1 give null, 36 gives 36.
     */
    internal fun ignoreIfZero(value: Int?): Int? = value?.takeIf { it > 0 }

    private suspend fun fetchUserCreatedAtMs(): Long? {
        // A positive cached value skips the network. Only positive parsed results are cached, so a
        // failed or empty response is retried on the next call.
        val cached = prefs.getLong("user_created_at_ms", -1L)
        if (cached > 0L) return cached

        return try {
            val token = AuthManager.getToken(context).orEmpty()
            // A blank token or a non-zero response code returns null, which makes
            // readHistoryFromDevice skip the sync.
            if (token.isBlank()) return null

            val response: CloudBaseResponse = BackendApiClient.get(
                "/api/user/me",
                emptyMap(),
                token
            )
            if (response.code != 0 || response.data == null) return null

            // The response data is serialized back to JSON with Gson, so created_at can be read
            // whether it arrived as a number or a string.
            val meJson = JSONObject(Gson().toJson(response.data))
            val createdAt = meJson.opt("created_at")
            val ms = parseCreatedAtMs(createdAt)
            if (ms != null && ms > 0L) {
                prefs.edit().putLong("user_created_at_ms", ms).apply()
            }
            ms
        } catch (e: Exception) {
            Log.w(TAG, "fetchUserCreatedAtMs failed: ${e.message}")
            null
        }
    }

    /**
     * Numbers go through normalizeEpochMs, which multiplies a 10-digit seconds value by 1000
     * (1_700_000_000 becomes 1_700_000_000_000) and leaves other values unchanged. Strings go to
     * parseCreatedAtStringMs, and anything else gives null.
     */
    private fun parseCreatedAtMs(raw: Any?): Long? {
        return when (raw) {
            null -> null
            is Number -> normalizeEpochMs(raw.toLong())
            is String -> parseCreatedAtStringMs(raw)
            else -> null
        }
    }

    private fun parseCreatedAtStringMs(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null

        // Formats are tried in order: a plain integer (treated like a number), an ISO instant
        // ending in Z, an ISO date-time with an offset, then three space-separated patterns. The
        // first success wins.
        value.toLongOrNull()?.let { return normalizeEpochMs(it) }

        // The return inside runCatching leaves the function on success; a parse exception is
        // caught and the next format is tried.
        runCatching {
            return Instant.parse(value).toEpochMilli()
        }

        runCatching {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        }.onSuccess { return it }

        // For the pattern fallback, T becomes a space and one trailing Z is dropped, and the text
        // is read as UTC with strict parsing. Both T-separated and space-separated forms therefore
        // parse, and out-of-range fields are rejected instead of rolled over.
        val normalizedSpace = value.replace('T', ' ').removeSuffix("Z")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(normalizedSpace)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Looks values up by reflection along the class chain, stopping before Any. At each level,
     * every name is tried as a field and then as a get-prefixed getter (stepCount becomes
     * getStepCount). The first non-negative Number found is returned, lookup errors are ignored,
     * and null means nothing matched.
     */
    internal fun tryGetInt(bean: Any, vararg names: String): Int? {
        var current: Class<*>? = bean.javaClass
        while (current != null && current != Any::class.java) {
            for (name in names) {
                try {
                    val field = current.getDeclaredField(name)
                    field.isAccessible = true
                    (field.get(bean) as? Number)?.toInt()?.takeIf { it >= 0 }?.let { return it }
                } catch (_: Exception) {
                }

                val getter = "get${name.replaceFirstChar { ch -> ch.uppercaseChar() }}"
                try {
                    val method = current.getDeclaredMethod(getter)
                    method.isAccessible = true
                    (method.invoke(bean) as? Number)?.toInt()?.takeIf { it >= 0 }?.let { return it }
                } catch (_: Exception) {
                }
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Also called when the first-registration queue finishes and after a foreground-resume sync,
     * so the missed-check test in onAppForegroundResume counts from those moments.
     */
    internal fun markAutoSpo2CheckAttempted() {
        lastAutoSpo2CheckAtMs = System.currentTimeMillis()
    }

    fun scheduleFirstRegistrationMetricsIfNeeded() {
        scope.launch {
            // The user id is loaded on IO; a missing id, a store entry that is not pending, no
            // link or a charging ring each stop here without scheduling anything.
            val userId = withContext(Dispatchers.IO) { loadUserId() }
            if (userId == null) {
                return@launch
            }
            if (!FirstRegistrationMetricsStore.isPending(context, userId)) return@launch
            if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) return@launch
            val existing = firstRegistrationMetricsJob
            // An active job is not replaced, so repeated calls do not start a second queue.
            if (existing?.isActive == true) return@launch
            // Launched as a child of this coroutine inside scope, and held in
            // firstRegistrationMetricsJob so disconnect can cancel it.
            firstRegistrationMetricsJob = launch {
                runScheduledFirstRegistrationMetrics(userId)
            }
        }
    }

    /**
     * 首次注册：单条串行队列（心率 → SpO₂ → 过渡 → 步数 → 过渡 → 历史同步）。
     */
    internal suspend fun runFirstRegistrationMetricsQueue(userId: String) {
        // The same pending, link and charging checks as in the scheduler are repeated, so a direct
        // call is gated as well.
        if (!FirstRegistrationMetricsStore.isPending(context, userId)) return
        if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) {
            Log.d(TAG, "first-reg metrics queue skipped — not connected or charging")
            return
        }
        // While this flag is true, onMeasurementResult still updates RingState but writes no row,
        // onMeasurementError shows no message, and the periodic post-connect pass is skipped; the
        // finally block clears it on every exit.
        suppressLiveMeasurementDbPersist = true
        Log.d(TAG, "▶ first-registration metrics queue start userId=$userId")
        try {
            // Time budget with the defaults: 3 s, up to 50 s for the 30 s heart-rate session, 3 s,
            // the SpO2 step, 3 s, 5 s after STEP_COUNTING, then the silent history sync.
            delay(HEALTH_METRICS_QUEUE_DELAY_SEC * 1000L)
            val hrOk = awaitSilentHeartRateMeasurement(HEALTH_HR_CHAIN_TIMEOUT_SEC.toByte())
            Log.d(TAG, "  first-reg HR session finished ok=$hrOk")
            // 先收尾测量会话，再等待后发血氧
            ensureMeasurementSessionEnded()
            delay(BETWEEN_HEALTH_MEASUREMENTS_SEC * 1000L)
            // Each early return on a lost link leaves the store pending, so the scheduler can
            // start the queue again on a later connection.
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

            // awaitSilentHistorySync resumes when syncHistorySilently calls back, which it also
            // does when the ring is disconnected, charging or already syncing.
            awaitSilentHistorySync("first-registration")
            // The SpO2 reading only reached RingState, so after the sync it is copied onto the
            // matching stored row.
            if (spo2Done) {
                patchRecentBloodOxygenFromRingState("first-registration")
            }

            // Reached only when every step completed; markAutoSpo2CheckAttempted then restarts the
            // 5-minute window that onAppForegroundResume checks for a missed periodic SpO2.
            FirstRegistrationMetricsStore.markDone(context, userId)
            markAutoSpo2CheckAttempted()
            Log.d(TAG, "✅ first-registration metrics queue done")
        } catch (e: Exception) {
            // Any exception leaves the store pending; the flag is still cleared in finally.
            Log.e(TAG, "first-registration metrics queue failed: ${e.message}")
        } finally {
            suppressLiveMeasurementDbPersist = false
        }
    }

    /** 首次注册静默心率：只发起协议，不向 App 展示心率。 */
    private suspend fun awaitSilentHeartRateMeasurement(durationSec: Byte): Boolean {
        // The Byte is read unsigned via and 0xFF, and 20000 ms are added: 30 gives 50000 ms, and a
        // byte of -56 would count as 200 s.
        val timeoutMs = (durationSec.toInt() and 0xFF) * 1000L + 20_000L
        val result = withTimeoutOrNull(timeoutMs) {
            // If a measurement is already running, the coroutine resumes with false at once,
            // without starting anything.
            suspendCancellableCoroutine<Boolean> { cont ->
                if (RingState.isMeasuring.value) {
                    cont.resume(false)
                    return@suspendCancellableCoroutine
                }
                // doneLatch makes finishOnce resume at most once, however often
                // FirstRegHeartRateCallbacks or the start failure below calls it.
                var doneLatch = false
                fun finishOnce(ok: Boolean) {
                    if (doneLatch) return
                    doneLatch = true
                    if (cont.isActive) cont.resume(ok)
                }
                // 静默：不更新 UI、不写 DB
                val started = startHeartRateMeasurement(FirstRegHeartRateCallbacks(::finishOnce), durationSec)
                if (!started) finishOnce(false)
            }
        }
        // A timeout ends the measurement session and returns false.
        if (result == null) {
            Log.w(TAG, "  first-reg HR session timed out after ${timeoutMs}ms")
            ensureMeasurementSessionEnded()
            return false
        }
        return result
    }

    private suspend fun awaitSilentBloodOxygenMeasurement(): Boolean {
        ensureMeasurementSessionEnded()
        // 先结束残留测量会话并等待 3s，首次失败后 8s 再重试一次。
        delay(3000L)
        // Worst case: 3 s + 120 s + 8 s + 120 s = 251 s before false is returned.
        if (awaitSilentBloodOxygenAttempt(attempt = 1)) {
            return true
        }

        Log.w(TAG, "  first-reg SpO2 failed, retry after 8000ms")
        delay(8000L)
        ensureMeasurementSessionEnded()
        val ok = awaitSilentBloodOxygenAttempt(attempt = 2)
        Log.d(TAG, "  first-reg SpO2 retry finished ok=$ok")
        return ok
    }

    private suspend fun awaitSilentBloodOxygenAttempt(attempt: Int): Boolean {
        // 静默等待测量完成或失败，失败时返回 false。
        val result = withTimeoutOrNull(FIRST_REG_SPO2_TIMEOUT_MS) {
            awaitSilentBloodOxygenMeasurementOnce(attempt)
        }
        // A non-null result comes from the attempt itself; null means the
        // FIRST_REG_SPO2_TIMEOUT_MS of 120000 ms expired.
        if (result != null) return result

        Log.w(TAG, "  first-reg SpO2 attempt=$attempt timed out after 120000ms")
        // Stops blood oxygen and heart rate and resets the measuring flag and progress.
        ensureMeasurementSessionEnded()
        return false
    }

    /**
     * 用 RingState.healthData 里的 bloodOxygen 补丁最近一条 data 行。
     */
    internal suspend fun patchRecentBloodOxygenFromRingState(reason: String) {
        // Nothing is patched without a current SpO2 in 80..100 and a current device MAC. The
        // timestamp used is the one onBloodOxygenMeasurementResult set when the reading arrived.
        val healthData = com.bellavia.ring.data.RingState.healthData.value ?: return
        val spo2 = healthData.bloodOxygen ?: return
        if (spo2 !in 80..100) return
        val mac = bluetoothManager.getCurrentDevice()?.address ?: return
        // Example: a reading at 1_700_000_123_456 ms is aligned to 1_700_000_123_000. A row at
        // exactly that time wins; otherwise the newest row for the MAC is used only if it lies
        // within 600000 ms.
        withContext(Dispatchers.IO) {
            try {
                val dao = com.bellavia.ring.data.local.RingHealthDatabase
                    .getDatabase(context).dailyHealthDataDao()
                // 向下取整到整秒
                val alignedSec = healthData.timestamp / 1000L * 1000L
                // 优先按测量时间戳精确命中，否则取 10 分钟内的最新一行。
                val target = dao.getByTimestampAndMac(alignedSec, mac)
                    ?: dao.getLatestByMac(mac)?.takeIf { kotlin.math.abs(it.timestamp - alignedSec) <= 600_000L }
                if (target == null) {
                    Log.d(TAG, "  patchSpO2($reason): no row to patch tsSec=$alignedSec")
                    return@withContext
                }
                if (target.bloodOxygen != null) {
                    // 已经有值，不再覆盖
                    return@withContext
                }
                // 按时间戳合并，仅写入 bloodOxygen
                val merged = com.bellavia.ring.data.local.DailyHealthDataEntity(
                    timestamp = target.timestamp,
                    date = target.date,
                    deviceMacAddress = mac,
                    bloodOxygen = spo2
                )
                // The merged entity carries only timestamp, date, MAC and bloodOxygen; how it
                // combines with the stored row is up to insertOrMergeByTimestamp, and -1 is taken
                // to mean nothing was written.
                val newId = dao.insertOrMergeByTimestamp(merged)
                if (newId != -1L) {
                    Log.d(TAG, "  patchSpO2($reason): patched rowId=$newId ts=${target.timestamp} spo2=$spo2")
                    // 写入成功才更新 lastDbWrite
                    com.bellavia.ring.data.RingState.lastDbWrite.value = target.timestamp
                }
            } catch (e: Exception) {
                Log.w(TAG, "  patchSpO2($reason) failed: ${e.message}")
            }
        }
    }

    /**
     * Both stop commands are sent whatever is running, and their errors are swallowed, so the
     * state flags below are always reset.
     */
    private fun ensureMeasurementSessionEnded() {
        try {
            stopHeartRateMeasurement()
        } catch (_: Exception) {}
        try {
            stopBloodOxygenMeasurement()
        } catch (_: Exception) {}
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
    }

    private suspend fun awaitSilentHistorySync(reason: String) {
        // Suspends until SilentHistorySyncCallback, passed as onFinished, resumes the
        // continuation.
        suspendCancellableCoroutine<Unit> { cont ->
            syncHistorySilently(reason, SilentHistorySyncCallback(cont))
        }
    }

    /**
     * 统一血氧兜底：若最近 [staleWindowMs] 内无 spo2 记录则立即触发一次自动测量。
     */
    internal suspend fun triggerAutoBloodOxygenIfNeeded(
        reason: String = "auto",
        staleWindowMs: Long = 60 * 60 * 1000L,
    ): Boolean {
        // Returns true only when a measurement was actually started. Every skip, including a
        // failed database check, returns false, so the periodic caller goes on to READ_HISTORY
        // instead.
        if (RingState.isMeasuring.value) {
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): already measuring, skip")
            return false
        }
        if (!bluetoothManager.isConnected()) {
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): not connected, skip")
            return false
        }
        // 充电中 SDK 测量会以 code=2 拒绝，直接跳过。
        if (bluetoothManager.isRingCharging()) {
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): ring charging, skip " +
                "(SDK 测量 code=2 亦会拒绝)")
            return false
        }
        val mac = try { bluetoothManager.getCurrentDevice()?.address } catch (_: Exception) { null }
        if (mac == null) {
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): no device mac, skip")
            return false
        }
        val alreadyHave = try {
            // HasRecentSpo2Check runs on IO for this MAC and window (one hour by default).
            withContext(Dispatchers.IO) { HasRecentSpo2Check(staleWindowMs, this@RingSDK, mac).invoke() }
        } catch (e: Exception) {
            Log.w(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): spo2 query failed — ${e.message}")
            return false
        }
        if (alreadyHave) {
            val minutes = staleWindowMs / 60_000L
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): spo2 within ${minutes}min, skip")
            return false
        }
        // Measuring and link state are checked again after the suspending query, since either may
        // have changed while it ran.
        if (!RingState.isMeasuring.value && bluetoothManager.isConnected()) {
            val minutes = staleWindowMs / 60_000L
            Log.d(TAG, "▶ triggerAutoBloodOxygenIfNeeded($reason): no spo2 in ${minutes}min — starter=${if (mainThreadBloodOxygenMeasurementStarter != null) "set" else "NULL"}")
            startAutoBloodOxygenMeasurement(reason)
            return true
        }
        return false
    }

    private fun startAutoBloodOxygenMeasurement(reason: String) {
        // Each automatic start hands the reason and a fresh BooleanRef to
        // AutoBloodOxygenCallbacks.
        startBloodOxygenMeasurement(callbacks = AutoBloodOxygenCallbacks(reason, Ref.BooleanRef(), this))
    }

    /**
     * 电池电量上报
     */
    fun onBattery(level: Int) {
        // Only a change from charging to not charging, read before and after handleBattery,
        // replays deferred post-connect work; a report while still charging or already discharging
        // does not.
        val prevCharging = bluetoothManager.isRingCharging()
        bluetoothManager.handleBattery(level)
        val nowCharging = bluetoothManager.isRingCharging()
        if (prevCharging && !nowCharging) {
            resumePostConnectHeavyWorkIfNeeded()
        }
    }

    /**
     * 步数回调
     */
    fun onStepCount(steps: Int) {
        // Zero or negative counts are ignored. Without earlier health data a new RingHealthData is
        // created; either way only stepCount and timestamp change.
        if (steps <= 0) return
        Log.d(TAG, "onStepCount: steps=$steps")
        val now = System.currentTimeMillis()
        val old = RingState.healthData.value
        RingState.healthData.value = (old ?: RingHealthData(stepCount = steps, timestamp = now)).copy(
            stepCount = steps,
            timestamp = now,
        )
    }

    /**
     * 开始心率测量（GET_HEART_ROTA）
     */
    fun startHeartRateMeasurement(
        callbacks: HeartRateMeasurementCallbacks,
        durationSec: Byte = 8,
    ): Boolean {
        // isMeasuring is the one gate shared by heart-rate and SpO2 starts, so only one
        // measurement of either kind runs at a time. It is set before dispatch, so a second call
        // is refused at once.
        if (RingState.isMeasuring.value) {
            Log.w(TAG, "Measurement already in progress")
            return false
        }

        RingState.isMeasuring.value = true
        RingState.measurementProgress.value = 0
        RingState.measurementError.value = null

        // Both start paths deliver results to this wrapper, not to the caller's callbacks
        // directly.
        val wrappedCallbacks = HeartRateMeasurementWrapper(callbacks, this)
        val mainThread = mainThreadMeasurementStarter
        if (mainThread != null) {
            Log.d(TAG, "▶ GET_HEART_ROTA via Activity-context starter duration=0x${durationSec.toString(16)} — thread=${Thread.currentThread().name}")
            // With a starter, true is returned as soon as the start is posted, before the main
            // thread runs it.
            mainHandler.post {
                mainThread(wrappedCallbacks, durationSec)
            }
        } else {
            Log.w(TAG, "⚠️ mainThreadMeasurementStarter is NULL — calling LmAPI directly as fallback — thread=${Thread.currentThread().name}")
            // Fallback: call LmAPI directly
            try {
                // The fallback passes mode 0x01 and durationSec. A throwing call resets
                // isMeasuring, sets the -2 start message and reports -2 to the caller's unwrapped
                // callbacks.
                val modeRota = 0x01.toByte()
                com.lm.sdk.LmAPI.GET_HEART_ROTA(modeRota, durationSec, HeartRateListenerAdapter(wrappedCallbacks, this))
            } catch (e: Exception) {
                Log.e(TAG, "startHeartRateMeasurement fallback failed: ${e.message}")
                RingState.isMeasuring.value = false
                onMeasurementError(-2)
                callbacks.onError(-2)
                return false
            }
        }
        return true
    }

    /**
     * 停止心率测量
     */
    fun stopHeartRateMeasurement() {
        try {
            com.lm.sdk.LmAPI.STOP_HEART()
            Log.d(TAG, "stopHeartRateMeasurement: STOP_HEART sent")
        } catch (e: Exception) {
            Log.e(TAG, "stopHeartRateMeasurement failed: ${e.message}")
        }
        // isMeasuring is cleared even when STOP_HEART throws; measurementProgress is not touched
        // here.
        RingState.isMeasuring.value = false
    }

    /**
     * 开始血氧测量（GET_HEART_Q2）
     */
    fun startBloodOxygenMeasurement(
        callbacks: BloodOxygenMeasurementCallbacks,
        waveForm: Byte = 0x00,
    ): Boolean {
        // Shares isMeasuring with heart-rate starts, so an SpO2 start during a heart-rate session
        // returns false.
        if (RingState.isMeasuring.value) {
            Log.w(TAG, "Blood oxygen measurement already in progress")
            return false
        }

        RingState.isMeasuring.value = true
        RingState.measurementProgress.value = 0
        RingState.measurementError.value = null

        val wrappedCallbacks = WrappedBloodOxygenCallbacks(callbacks, this)
        val mainThread = mainThreadBloodOxygenMeasurementStarter
        if (mainThread != null) {
            Log.d(TAG, "▶ GET_HEART_Q2 via Activity-context starter waveForm=0x${waveForm.toString(16)} — thread=${Thread.currentThread().name}")
            mainHandler.post {
                mainThread(wrappedCallbacks, waveForm)
            }
        } else {
            Log.w(TAG, "⚠️ mainThreadBloodOxygenMeasurementStarter is NULL — calling LmAPI directly as fallback")
            // Fallback: call LmAPI directly
            try {
                // Unlike the heart-rate fallback, this listener adapter receives only the wrapped
                // callbacks.
                com.lm.sdk.LmAPI.GET_HEART_Q2(waveForm, BloodOxygenListenerAdapter(wrappedCallbacks))
            } catch (e: Exception) {
                Log.e(TAG, "startBloodOxygenMeasurement fallback failed: ${e.message}")
                RingState.isMeasuring.value = false
                onMeasurementError(-2)
                callbacks.onError(-2)
                return false
            }
        }
        return true
    }

    /**
     * 停止血氧测量
     */
    fun stopBloodOxygenMeasurement() {
        // As in stopHeartRateMeasurement, isMeasuring is cleared whatever STOP_Q2 does.
        try {
            com.lm.sdk.LmAPI.STOP_Q2()
            Log.d(TAG, "stopBloodOxygenMeasurement: STOP_Q2 sent")
        } catch (e: Exception) {
            Log.e(TAG, "stopBloodOxygenMeasurement failed: ${e.message}")
        }
        RingState.isMeasuring.value = false
    }

    /**
     * 测量结果 - 更新 RingState 并写入本地数据库
     */
    fun onMeasurementResult(heart: Int, heartRota: Int, yaLi: Int, temp: Int) {
        // copy() 保留旧字段，只更新有新值的字段
        val old = RingState.healthData.value
        // RingState keeps the old value whenever the new one is not usable: HR, HRV and
        // temperature need values above 0, stress needs 0..100. So HR 0 keeps the previous heart
        // rate, while stress 0 is shown as 0.
        RingState.healthData.value = (old ?: RingHealthData()).copy(
            heartRate = if (heart > 0) heart else old?.heartRate,
            hrv = if (heartRota > 0) heartRota else old?.hrv,
            stressIndex = if (yaLi in 0..100) yaLi else old?.stressIndex,
            temperatureRaw = if (temp > 0) temp else old?.temperatureRaw,
        )
        Log.d(TAG, "Measurement result: HR=$heart HRV=$heartRota stress=$yaLi temp=$temp")

        // 写入本地数据库（DailyHealthDataEntity）
        val hr    = ignoreIfZero(heart)
        val hrv   = ignoreIfZero(heartRota)
        // The stored row is stricter about stress than the state: 0 becomes null here, so stress 0
        // reaches RingState but is not stored.
        val stress = if (yaLi in 1..100) yaLi else null
        val bt    = ignoreIfZero(temp)
        // A reading with no usable value writes nothing. During the first-registration queue the
        // write is also skipped, although RingState was already updated above.
        if (hr == null && hrv == null && stress == null && bt == null) return
        if (suppressLiveMeasurementDbPersist) return

        val mac = bluetoothManager.getCurrentDevice()?.address ?: "Unknown"
        val ts  = System.currentTimeMillis()
        // Each result becomes a new row stamped with the current time and that day's boundary from
        // dayBoundaryMs; lastDbWrite is updated only after the insert succeeds.
        val entity = DailyHealthDataEntity(
            timestamp   = ts,
            date        = DailyHealthDataEntity.dayBoundaryMs(ts),
            deviceMacAddress = mac,
            heartRate   = hr,
            hrv         = hrv,
            stressIndex = stress,
            temperature = bt,
        )
        scope.launch(Dispatchers.IO) {
            try {
                val db = RingHealthDatabase.getDatabase(context)
                val rowId = db.dailyHealthDataDao().insert(entity)
                Log.d(TAG, "[DB] measurement persisted: rowId=$rowId mac=$mac HR=$heart HRV=$heartRota temp=$temp")
                RingState.lastDbWrite.value = ts
            } catch (e: Exception) {
                Log.e(TAG, "[DB] measurement persist failed: ${e.message}")
            }
        }
    }

    /**
     * 血氧测量结果 - 只更新 RingState，不写数据库
     */
    fun onBloodOxygenMeasurementResult(heart: Int, bloodOxygen: Int, temp: Int) {
        // Unlike onMeasurementResult, this also replaces timestamp, which
        // patchRecentBloodOxygenFromRingState later uses to find the row to fill in.
        val old = RingState.healthData.value ?: RingHealthData()
        RingState.healthData.value = old.copy(
            heartRate = if (heart > 0) heart else old.heartRate,
            bloodOxygen = if (bloodOxygen in 1..100) bloodOxygen else old.bloodOxygen,
            temperatureRaw = if (temp > 0) temp else old.temperatureRaw,
            timestamp = System.currentTimeMillis(),
        )

        Log.d(TAG, "Blood oxygen measurement result (RingState only): HR=$heart spo2=$bloodOxygen temp=$temp")
    }

    /**
     * 测量结果（含血氧）- 更新 RingState，并合并到 60 秒内的最近一条记录
     */
    fun onMeasurementResultWithOxygen(heart: Int, bloodOxygen: Int) {
        // 更新 RingState
        val old = RingState.healthData.value ?: RingHealthData()
        // RingState gets HR and SpO2 without a new timestamp; an SpO2 outside 1..100 keeps the old
        // value and skips the database.
        RingState.healthData.value = old.copy(
            heartRate = if (heart > 0) heart else old.heartRate,
            bloodOxygen = if (bloodOxygen in 1..100) bloodOxygen else old.bloodOxygen,
        )

        // 写 DB
        if (bloodOxygen in 1..100) {
            val mac = bluetoothManager.getCurrentDevice()?.address ?: "Unknown"
            val ts = System.currentTimeMillis()
            scope.launch(Dispatchers.IO) {
                try {
                    val db = RingHealthDatabase.getDatabase(context)
                    val latest = db.dailyHealthDataDao().getLatestByMac(mac)
                    // 合并策略：60秒内同一设备视为同次测量，更新心率和血氧字段
                    if (latest != null && (ts - latest.timestamp) < 60_000) {
                        // A row for this MAC younger than 60000 ms is copied with id 0, the new
                        // time, the new SpO2 and the HR if positive, then inserted. A row 45 s old
                        // is copied; one 75 s old leaves the database unchanged.
                        val updated = latest.copy(
                            id = 0,
                            timestamp = ts,
                            heartRate = if (heart > 0) heart else latest.heartRate,
                            bloodOxygen = bloodOxygen,
                        )
                        db.dailyHealthDataDao().insert(updated)
                        RingState.lastDbWrite.value = ts
                        Log.d(TAG, "[DB] oxygen updated: HR=$heart spo2=$bloodOxygen mac=$mac")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[DB] oxygen update failed: ${e.message}")
                }
            }
        }
    }

    /**
     * 测量进度
     */
    fun onMeasurementProgress(progress: Int) {
        RingState.measurementProgress.value = progress
    }

    // ── 手动测量 ────────────────────────────────────────────────

    fun onMeasurementError(code: Int) {
        // The measurement always ends here; only the user-facing text is skipped while the
        // first-registration queue runs.
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
        if (suppressLiveMeasurementDbPersist) {
            Log.w("RingSDK", "Silent measurement error (suppressed UI): code=$code")
            return
        }
        // Fixed texts for codes 0, 2, -2 and 4, and any other code shows its number; -2 is what
        // the start methods report when the direct LmAPI call throws.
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
        // Guards in order: already connected, no bound MAC, two attempts already used this
        // session, an auto-connect job running, another connect in progress. Only after all of
        // them does a new retry loop start.
        val status = RingState.connectionStatus.value
        if (status.isConnected) return

        val mac = prefs.getString("bound_mac", null) ?: return
        // The counter is reset only by resetAutoConnectSession or
        // prepareAutoConnectRoundAfterForeground, so after two failures further calls do nothing
        // until one of those runs.
        if (autoConnectAttemptCount >= 2) {
            Log.d("RingSDK", "Auto-connect: max attempts reached for current session, skip")
            return
        }
        if (autoConnectJob?.isActive == true) {
            Log.d("RingSDK", "Auto-connect already in progress, skip")
            return
        }
        if (status.isConnecting) {
            Log.d("RingSDK", "Manual/other connect in progress, skip auto-connect")
            return
        }

        startAutoConnectWithRetry(mac)
    }

    private fun resetAutoConnectSession(reason: String) {
        // With zero attempts and no give-up message, the next tryAutoConnectToBoundDevice starts a
        // full two-attempt round.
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
        // backgroundMs is 0 when no background time was recorded.
        val backgroundMs = if (appBackgroundedAtMs > 0L) now - appBackgroundedAtMs else 0L

        if (wasBackground && bluetoothManager.isConnected()) {
            val lastSpo2Attempt = lastAutoSpo2CheckAtMs
            // Example: 2 minutes in the background with the last SpO2 attempt 6 minutes ago gives
            // needCatchUpSpo2 true, and 6 minutes in the background alone does too. A check that
            // was never attempted (0) does not count as missed.
            val missedPeriodicSpo2 = lastSpo2Attempt > 0L &&
                now - lastSpo2Attempt >= 300_000L
            val needCatchUpSpo2 = backgroundMs >= 300_000L || missedPeriodicSpo2
            // History is synced first; the SpO2 catch-up runs only in its onFinished, which also
            // restarts the 5-minute window.
            syncHistorySilently("foreground resume") {
                markAutoSpo2CheckAttempted()
                if (needCatchUpSpo2) {
                    Log.d(
                        "RingSDK",
                        "▶ foreground resume spo2 catch-up: background=${backgroundMs / 1000}s " +
                            "periodicMissed=$missedPeriodicSpo2"
                    )
                    scope.launch { handleForegroundResume() }
                }
            }
        }
        // The auto-connect round is reset only after a background spell without a link. The
        // delayed resume connect below is scheduled on every call and returns early when nothing
        // is bound or the ring is connected.
        if (wasBackground && !bluetoothManager.isConnected()) {
            prepareAutoConnectRoundAfterForeground(backgroundMs)
        }

        appBackgroundedAtMs = 0L
        scheduleAutoConnectOnResumeIfNeeded()
    }

    /**
     * 前台恢复时重置自动连接轮次。
     * 后台时间较短且自动连接仍在进行时，保留当前轮次。
     */
    private fun prepareAutoConnectRoundAfterForeground(backgroundMs: Long) {
        // The give-up text is cleared on every call, even when the running round is kept.
        RingState.autoConnectGiveUpMessage.value = null
        val longBackground = backgroundMs >= 30_000L
        val retryInProgress = autoConnectJob?.isActive == true

        // Example: 10 s in the background with a retry running keeps that retry; 45 s, or no
        // running job, starts a new round.
        if (!longBackground && retryInProgress) {
            Log.d("RingSDK", "Foreground resume: keep in-progress auto-connect (background=${backgroundMs}ms)")
            return
        }

        Log.d(
            "RingSDK",
            "Foreground resume: reset auto-connect round " +
                "(background=${backgroundMs}ms long=$longBackground)"
        )
        // Bumping the session id makes the old loop return at its next id check and skip its
        // finally cleanup; the attempt and error state are set here instead.
        autoConnectSessionId++
        autoConnectJob?.cancel()
        autoConnectJob = null
        autoConnectAttemptCount = 0
        abortAutoConnectAttempt()
        bluetoothManager.clearConnectionError()
        // Error UI stays suppressed until a retry loop's finally block or cancelAutoConnect clears
        // these flags.
        bluetoothManager.suppressConnectionErrorUi = true
        RingState.suppressConnectionErrorToast.value = true
    }

    /** 仅在已连接且未充电时静默同步历史数据；不弹同步成功/失败 UI */
    fun syncHistorySilently(reason: String = "silent", onFinished: (() -> Unit)? = null) {
        // Every early return posts onFinished once, so callers such as awaitSilentHistorySync are
        // called back on these paths too.
        if (!bluetoothManager.isConnected()) {
            onFinished?.let { mainHandler.post(it) }
            return
        }
        if (bluetoothManager.isRingCharging()) {
            Log.d("RingSDK", "Silent history sync skipped ($reason) — ring charging")
            onFinished?.let { mainHandler.post(it) }
            return
        }
        Log.d("RingSDK", "▶ READ_HISTORY silent ($reason)")
        // An already running sync is not waited for: onFinished is posted at once while the other
        // sync continues.
        if (historySyncInProgress.get()) {
            Log.d("RingSDK", "  silent history already in progress — run onFinished without duplicate READ_HISTORY")
            onFinished?.let { mainHandler.post(it) }
            return
        }
        // onFinished is posted to the main thread before HistorySyncStepCounter is launched.
        readHistoryFromDevice(showSyncUi = false) {
            onFinished?.let { mainHandler.post(it) }
            scope.launch { HistorySyncStepCounter(this@RingSDK)() }
        }
    }

    private fun scheduleAutoConnectOnResumeIfNeeded() {
        if (!hasBoundDevice()) return
        if (RingState.connectionStatus.value.isConnected) return

        cancelResumeAutoConnect()
        // Runs 5000 ms after resume; a connection or connect attempt that started in the meantime
        // cancels the trigger. Cancelling the previous job before reassigning keeps a single
        // delayed trigger.
        resumeAutoConnectJob = scope.launch {
            try {
                delay(5_000L)
                val status = RingState.connectionStatus.value
                if (status.isConnected) {
                    Log.d("RingSDK", "Resume delayed auto-connect: already connected")
                    return@launch
                }
                if (status.isConnecting) {
                    Log.d("RingSDK", "Resume delayed auto-connect: connect in progress, skip")
                    return@launch
                }
                Log.d("RingSDK", "Resume delayed auto-connect: triggering tryAutoConnect")
                tryAutoConnectToBoundDevice()
            } finally {
                // The field is cleared on every exit, so scheduleAutoConnectGiveUpIfNeeded finds
                // no resume job to wait for.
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
        // Each loop gets a fresh session id. After every suspension it compares that id with
        // autoConnectSessionId and stops without cleanup once cancelAutoConnect,
        // prepareAutoConnectRoundAfterForeground or a newer loop has bumped it.
        val sessionId = ++autoConnectSessionId
        autoConnectJob = scope.launch {
            var attemptConnected = false
            // The loop marks the connect as not user-initiated and hides connection-error toasts
            // until its finally block runs.
            RingState.userInitiatedRingConnect.value = false
            RingState.suppressConnectionErrorToast.value = true
            try {
            // At most two attempts per session, counted across calls. Each attempt waits up to
            // 10000 ms for a result, with 5000 ms between attempts, so a full failure takes about
            // 25 s before the give-up check.
            while (autoConnectAttemptCount < 2) {
                if (bluetoothManager.isConnected()) {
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
                if (sessionId != autoConnectSessionId) return@launch
                if (attempt < 2) delay(5_000L)
            }
            if (sessionId != autoConnectSessionId) return@launch
            // Give-up handling runs only for the current session when both attempts were used
            // without connecting; a connect still in progress is aborted first.
            if (!attemptConnected && autoConnectAttemptCount >= 2) {
                Log.w("RingSDK", "Auto-connect failed after 2 attempts")
                bluetoothManager.clearConnectionError()
                if (RingState.connectionStatus.value.isConnecting) {
                    abortAutoConnectAttempt()
                }
                // The give-up decision runs in a separate coroutine that first waits for this job
                // and the other reconnect jobs to end.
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

    /**
     * 轮询连接状态直到本次连接尝试结束（已连接或不再处于连接中）；超时仍在连接中则中止本次尝试
     */
    private suspend fun awaitConnectAttemptFinished(): Boolean {
        // Polls every 300 ms, checking at 0, 300, …, 9900 ms (34 checks in all). A status that is
        // neither connected nor connecting ends the wait with false at the first check.
        val maxWaitMs = 10_000L
        val stepMs = 300L
        // 仅当 ConnectionStatus 仍处于连接中时继续轮询
        var elapsed = 0L
        while (elapsed < maxWaitMs) {
            val s = RingState.connectionStatus.value
            when {
                s.isConnected -> return true
                !s.isConnecting -> return false
                else -> {}
            }
            delay(stepMs)
            elapsed += stepMs
        }
        // 轮询超时：若仍在连接中，主动中止本次尝试
        Log.w(TAG, "Auto-connect attempt wait timeout (${maxWaitMs}ms)")
        // After 10000 ms, an attempt that is still connecting is aborted, and the final link state
        // is returned.
        if (RingState.connectionStatus.value.isConnecting) {
            abortAutoConnectAttempt()
        }
        return bluetoothManager.isConnected()
    }

    /** 停止扫描并中止当前连接尝试，同时抑制连接错误提示 */
    private fun abortAutoConnectAttempt() {
        // suppressConnectionErrorUi is set before abortConnectAttempt, so it is already in effect
        // while the abort runs.
        stopScanning()
        bluetoothManager.suppressConnectionErrorUi = true
        bluetoothManager.abortConnectAttempt()
    }

    /** 等待相关连接任务结束后，若会话未变、尝试次数不少于 2 次且仍未连接，更新「指环连接失败」提示（见 [RingState.autoConnectGiveUpMessage]） */
    private fun scheduleAutoConnectGiveUpIfNeeded(finishedSessionId: Int) {
        scope.launch {
            // 先让出一次，使已排队的任务先执行
            yield()
            // Waits for the resume, link-lost and still-active auto-connect jobs. When called from
            // the retry loop, joining autoConnectJob waits for that loop, including its finally
            // block, to finish.
            resumeAutoConnectJob?.join()
            linkLostReconnectJob?.join()
            autoConnectJob?.takeIf { it.isActive }?.join()
            // 会话已变更则不处理
            if (finishedSessionId != autoConnectSessionId) return@launch
            // All three conditions are read after the joins, so a reconnect that succeeded in the
            // meantime, or a newer session, suppresses the message.
            if (autoConnectAttemptCount < 2) return@launch
            if (bluetoothManager.isConnected()) return@launch
            // Same text as AUTO_CONNECT_GIVE_UP_MESSAGE.
            RingState.autoConnectGiveUpMessage.value = "指环连接失败，请手动连接"
        }
    }

    // ========== 自动连接管理 ==========

    /**
     * 取消自动连接
     * 取消自动连接与失联重连任务，清除当前连接错误并恢复错误提示显示
     */
    private fun cancelAutoConnect() {
        // The id bump makes any running retry loop stop at its next check and skip its finally
        // block, so this method resets the error and suppression state itself; the attempt counter
        // is left unchanged.
        autoConnectSessionId++
        autoConnectJob?.cancel()
        autoConnectJob = null
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = null
        // 清除当前连接错误
        bluetoothManager.clearConnectionError()
        bluetoothManager.suppressConnectionErrorUi = false
        RingState.suppressConnectionErrorToast.value = false
    }
    
    private fun cancelResumeAutoConnect() {
        resumeAutoConnectJob?.cancel()
        resumeAutoConnectJob = null
    }

    // ========== 状态查询 ==========
    
    /**
     * 获取当前连接状态
     */
    fun getCurrentStatus(): RingConnectionStatus {
        return RingState.connectionStatus.value
    }

    
    /**
     * 本地计算距离/热量（com.lm.sdk.LogicalApi.calculateDistance(步数, 身高cm, 体重kg)）
     * 步数不大于 0 或计算失败时返回 null。
     */
    fun calculateDistanceCalories(
        stepCount: Int,
        heightCm: Double = 165.0,
        weightKg: Double = 55.0
    ): DistanceCaloriesBean? {
        // Height and weight default to 165.0 cm and 55.0 kg, the same values as the
        // DEFAULT_STEP_CALC constants; any exception from LogicalApi gives null.
        if (stepCount <= 0) return null
        return try {
            LogicalApi.calculateDistance(stepCount, heightCm, weightKg)
        } catch (e: Exception) {
            Log.w(TAG, "LogicalApi.calculateDistance failed: ${e.message}")
            null
        }
    }

    /**
     * 获取今日步数最大值
     * 查询今日 date 下记录中的最大步数值
     * 
     * @return 今日步数最大值，如果没有数据则返回 null
     */
    suspend fun getTodayMaxSteps(): Int? = withContext(Dispatchers.IO) {
        // today is local midnight of the current day; the range today..today matches rows whose
        // date equals exactly that value.
        val calendar = Calendar.getInstance()
        
        // 设置今日 0:00:00.000
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.timeInMillis
        
        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        val useList = try {
            val deviceMac = try {
                bluetoothManager.getCurrentDevice()?.address
            } catch (e: SecurityException) {
                Log.w(TAG, "无法获取设备MAC地址", e)
                null
            }
            // Rows are filtered by the current MAC in memory; with no MAC, or no row for it, all
            // of today's rows are used. A database error gives an empty list, and thus null.
            val allToday = dao.getByDateRange(today, today)
            // 优先按当前设备 MAC 过滤；过滤后为空则回退到当天该 date 下所有记录
            if (deviceMac != null) {
                val forDevice = allToday.filter { it.deviceMacAddress == deviceMac }
                if (forDevice.isNotEmpty()) {
                    forDevice
                } else {
                    Log.w(TAG, "按设备MAC=$deviceMac 无今日 date 记录，回退为不按设备过滤")
                    allToday
                }
            } else allToday
        } catch (e: Exception) {
            Log.e(TAG, "获取今日步数数据失败", e)
            emptyList<DailyHealthDataEntity>()
        }
        
        // 取这些记录中的最大步数值
        useList.mapNotNull { it.steps }.maxOrNull()
    }

    /** 昨夜主睡眠统计：按宽口径时间窗拉取行，再按行内主睡眠边界（无则按当前时刻默认窗口）聚合 */
    suspend fun getLastNightSleepStatistics(): SleepNightStatistics? = withContext(Dispatchers.IO) {
        // Whether the current device's rows or all devices' rows are used is decided in
        // fetchLastNightSleepRows; a null aggregate is returned as is.
        val (broadStart, broadEnd) = mainNightBroadWindowMs()
        val rows = fetchLastNightSleepRows(broadStart, broadEnd)
        val trimBounds = mainNightSleepBoundsFromRows(rows)
            ?: SleepStatisticsWindow.boundsForLocalNow()
        aggregateSleepNightFromRows(rows, trimBounds.first, trimBounds.second)
    }

    /** 与 [getLastNightSleepStatistics] 同一窗口，再用同一批行计算 morning meta */
    suspend fun getLastNightSleepForMonitoring(): Pair<SleepNightStatistics, SleepMorningWindowMeta>? =
        withContext(Dispatchers.IO) {
            val (broadStart, broadEnd) = mainNightBroadWindowMs()
            val rows = fetchLastNightSleepRows(broadStart, broadEnd)
            val trimBounds = mainNightSleepBoundsFromRows(rows)
                ?: SleepStatisticsWindow.boundsForLocalNow()
            // Null statistics give null for the pair. Otherwise the morning meta uses exactly the
            // rows and trim bounds the statistics used, so both describe the same night.
            aggregateSleepNightFromRows(rows, trimBounds.first, trimBounds.second)?.let {
                it to computeSleepMorningMetaFromRows(rows, trimBounds.first, trimBounds.second)
            }
        }

    private suspend fun fetchLastNightSleepRows(
        windowStartMs: Long,
        windowEndMs: Long
    ): List<DailyHealthDataEntity> {
        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        return try {
            // All-device rows are fetched first as the fallback. The device's rows replace them
            // only when the device has rows and, if any device in the window has sleep stages, the
            // device has them too.
            val rowsAllDevices =
                dao.getByTimestampRange(windowStartMs, windowEndMs)
            val mac = try {
                bluetoothManager.getCurrentDevice()?.address
            } catch (e: SecurityException) {
                Log.w(TAG, "无法获取设备MAC地址", e)
                null
            }
            if (mac == null) return rowsAllDevices
            val rowsForDevice =
                dao.getByTimestampRangeAndMac(windowStartMs, windowEndMs, mac)
            if (rowsForDevice.isEmpty()) {
                Log.w(TAG, "昨夜睡眠: MAC=$mac 无记录，不按设备过滤")
                return rowsAllDevices
            }
            // Example: if the ring's 40 rows all have sleepType 0 or null while another device's
            // rows have stages, all rows are returned; if no device has stages, the ring's 40 rows
            // are returned.
            val deviceHasStages = rowsForDevice.any { (it.sleepType ?: 0) > 0 }
            val windowHasStages = rowsAllDevices.any { (it.sleepType ?: 0) > 0 }
            if (!deviceHasStages && windowHasStages) {
                Log.w(
                    TAG,
                    "昨夜睡眠: MAC=$mac 过滤后无 sleepType（${rowsForDevice.size} 条），回退全量 ${rowsAllDevices.size} 条"
                )
                return rowsAllDevices
            }
            rowsForDevice
        } catch (e: Exception) {
            // Any query error gives an empty list, which the aggregation receives as no data.
            Log.e(TAG, "昨夜睡眠统计查询失败", e)
            emptyList()
        }
    }

    // ========== 设备管理 ==========

    /**
     * 修改设备名称
     * 
     * - 始终保存新名称到 SharedPreferences
     * - 仅在已连接时调用 Set_BlueTooth_Name 写入设备固件；
     *   未连接时仅本地保存。
     */
    fun renameDevice(name: String) {
        // Whitespace is trimmed; an empty result leaves prefs, state and firmware untouched.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return

        val maxBytes = 12
        val utf8Bytes = trimmed.toByteArray(Charsets.UTF_8)
        val finalName = if (utf8Bytes.size > maxBytes) {
            var cut = maxBytes
            // If the 12-byte cut falls inside a multi-byte character, cut moves back to that
            // character's first byte. "ab" plus four 3-byte characters is 14 bytes and byte 12 is
            // a continuation byte, so 11 bytes are kept (ab plus three characters). Five 3-byte
            // characters keep exactly 12 bytes.
            while (cut > 0 && (utf8Bytes[cut].toInt() and 0xC0) == 0x80) cut--
            String(utf8Bytes.copyOf(cut), Charsets.UTF_8)
        } else {
            trimmed
        }

        // The name is saved and the shown connection status renamed whether or not the ring is
        // connected; only the firmware write depends on the link.
        prefs.edit().putString("bound_name", finalName).apply()

        val current = RingState.connectionStatus.value
        RingState.connectionStatus.value = current.copy(deviceName = finalName)

        if (current.isConnected) {
            try {
                LmAPI.Set_BlueTooth_Name(finalName)
            } catch (_: Exception) { /* SDK 失败时仍保存到本地 */ }
            Log.d(TAG, "renameDevice: sent Set_BlueTooth_Name(\"$finalName\") to firmware")
        } else {
            Log.d(TAG, "renameDevice: saved \"$finalName\" locally — firmware not updated (ring not connected)")
        }
    }

    // ========== 绑定管理 ==========

    private fun clearBoundDevice() {
        // Only the binding keys are removed; the cached user_created_at_ms stays.
        prefs.edit()
            .remove("bound_mac")
            .remove("bound_name")
            .apply()
    }

    // ========== 五脏AI诊断管线编排 ==========

    /**
     * 启动五脏AI诊断测量
     *
     * 启动 30 秒心率测量以触发 PPG 波形回调；35 秒内未得到结果则返回失败。
     *
     * @param onProgress 进度回调
     */
    suspend fun performOrganDiagnosis(
        onProgress: ((Int) -> Unit)?
    ): Result<OrganDiagnosisWithVitals> = withContext(Dispatchers.IO) {
        Log.d(TAG, "performOrganDiagnosis: 启动五脏AI诊断")

        // A new interpreter and window manager are built for every call; in this method the
        // interpreter is closed only on the timeout path.
        val inference = TFLiteInference(context)
        inference.initialize()

        val windowManager = PPGWindowManager()
        windowManager.onMeasurementStart()

        // resultDeferred is handed to OrganDiagnosisCallback and awaited below; the Ref holders
        // let that callback and the waveform listener share the packet count and the last vitals.
        val resultDeferred = CompletableDeferred<Result<OrganDiagnosisWithVitals>>()
        val packetCount = Ref.IntRef()
        val lastHeartRate = Ref.IntRef()
        val lastHrv = Ref.IntRef()
        val lastStress = Ref.IntRef()
        val lastTempRaw = Ref.IntRef()

        // Each waveform string is reduced to its green-channel values and fed to the window
        // manager; in this method the listener is removed only on the timeout path.
        ppgWaveformListener = listener@{ raw: String ->
            packetCount.element++

            val greenValues = PPGPreprocessor.extractGreenChannel(listOf(raw))
            // Logs packets 1 to 3 and every 20th after that, e.g. #1, #2, #3, #20, #40.
            if (packetCount.element <= 3 || packetCount.element % 20 == 0) {
                Log.d(TAG, "waveformData #${packetCount.element}: raw.len=${raw.length} greenValues=${greenValues.size} buf=${windowManager.getBufferSize()}/150")
            }
            if (greenValues.isEmpty()) {
                // Diagnose raw packet format: dump first 80 chars to log
                Log.w(TAG, "waveformData #${packetCount.element}: 解析到0个green值 raw前80=${raw.take(80)}")
            }
            // Packets with no green values are logged with their first 80 characters and then
            // dropped before reaching the window manager.
            if (greenValues.isEmpty()) return@listener

            // A qualified window is only logged here; the listener keeps feeding samples
            // afterwards.
            val result = windowManager.onNewPPGSamples(greenValues.toList())
            if (result is PPGWindowManager.WindowResult.Qualified) {
                Log.d(TAG, "performOrganDiagnosis: PPG合格窗口已记录，继续采集 packets=${packetCount.element}")
            }
        }

        Log.d(TAG, "performOrganDiagnosis: 启动心率测量以触发PPG回调 (30s)")
        // The 30 s heart-rate measurement is what makes the ring send the waveform data this
        // listener consumes.
        startHeartRateMeasurement(
            OrganDiagnosisCallback(
                { onProgress?.invoke(it) }, lastHeartRate, lastHrv, lastStress, lastTempRaw,
                packetCount, this@RingSDK, resultDeferred, inference, windowManager,
            ),
            30,
        )

        // The 35000 ms limit allows 5 s beyond the 30 s measurement; on expiry the listener is
        // removed, the interpreter closed and a failure returned.
        val result = withTimeoutOrNull(35_000L) {
            awaitFinalResult(resultDeferred)
        } ?: run {
            Log.e(TAG, "performOrganDiagnosis: 35秒整体超时 packets=${packetCount.element} buf=${windowManager.getBufferSize()}")
            ppgWaveformListener = null
            inference.close()
            Result.failure(Exception("PPG信号质量不足，请重新测量"))
        }

        Log.d(TAG, "performOrganDiagnosis: 结束 success=${result.isSuccess}")
        result
    }

    /** 秒级时间戳（10 位）转换为毫秒，其他值原样返回 */
    private fun normalizeEpochMs(value: Long): Long =
        if (value in 1_000_000_000L..9_999_999_999L) value * 1000 else value

    /**
     * KEY_BOUND_MAC, KEY_BOUND_NAME and KEY_USER_CREATED_AT_MS hold the same strings that
     * hasBoundDevice, clearBoundDevice, renameDevice and fetchUserCreatedAtMs write as literals,
     * so a key change has to be made in both places.
     */
    companion object {
        private const val AUTO_CONNECT_ATTEMPT_MAX_WAIT_MS = 10000L
        const val AUTO_CONNECT_GIVE_UP_MESSAGE = "指环连接失败，请手动连接"
        private const val AUTO_CONNECT_MAX_ATTEMPTS = 2
        private const val AUTO_CONNECT_ON_RESUME_DELAY_MS = 5000L
        private const val AUTO_CONNECT_RETRY_DELAY_MS = 5000L
        /**
         * 300000 ms (5 min) is both the wait before the first periodic pass and the gap between
         * passes.
         */
        private const val AUTO_SPO2_CHECK_INTERVAL_MS = 300000L
        private const val AUTO_SPO2_STALE_MS = 3600000L
        private const val DEFAULT_STEP_CALC_HEIGHT_CM = 165.0
        private const val DEFAULT_STEP_CALC_WEIGHT_KG = 55.0
        private const val FIRST_REG_HR_DURATION_SEC: Byte = 30
        /**
         * Limit for each single SpO2 attempt in the first-registration queue.
         */
        private const val FIRST_REG_SPO2_TIMEOUT_MS = 120000L
        // 启动测量队列前的等待（秒）
        private const val HEALTH_METRICS_QUEUE_DELAY_SEC = 3
        // 单项测量后再连续指令的间隔（秒）
        private const val BETWEEN_HEALTH_MEASUREMENTS_SEC = 3
        // 静默心率测量时长（秒）
        private const val HEALTH_HR_CHAIN_TIMEOUT_SEC = 30
        private const val HISTORY_FALLBACK_DAYS = 30
        private const val HISTORY_SYNC_COMPLETE_HOLD_MS = 1000L
        private const val HISTORY_SYNC_UI_MAX_BEFORE_DONE = 0.99f
        private const val KEY_BOUND_MAC = "bound_mac"
        private const val KEY_BOUND_NAME = "bound_name"
        private const val KEY_USER_CREATED_AT_MS = "user_created_at_ms"
        private const val LINK_LOST_RECONNECT_DELAY_MS = 5000L
        private const val LONG_BACKGROUND_AUTO_CONNECT_RESET_MS = 30000L
        private const val POST_CONNECT_DELAY_MS = 5000L
        private const val POST_HISTORY_LMAPI_GAP_MS = 3000L
        private const val POST_SPO2_MEASURE_SYNC_DELAY_MS = 5000L
        private const val PREFS_NAME = "ring_prefs"
        private const val READ_HISTORY_DISPATCH_DELAY_MS = 800L
        private const val READ_HISTORY_SESSION_TIMEOUT_MS = 60000L
        private const val RING_COLLECTION_INTERVAL_SECONDS = 1200
        private const val SPO2_MEASURE_RETRY_DELAY_MS = 8000L
        private const val TAG = "RingSDK"
    }
}
