package com.bellavia.ring.sdk

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.RingState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RingSDK(private val context: Context) {
    private val bluetoothManager = RingBluetoothManager(context)
    private val postConnectHeavyWorkPending = AtomicBoolean(false)
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the collectors and the
     * pipeline.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())
    private val historySyncInProgress = AtomicBoolean(false)
    @Volatile
    private var lastHistoryIncrementalFromMs: Long = 0L
    @Volatile
    var lastDiagnosisPpgWindow: FloatArray? = null
        private set

    /**
     * Optional callback invoked with real-time waveform text.
     */
    @Volatile
    var ppgWaveformListener: ((String) -> Unit)? = null

    private var mainThreadMeasurementStarter: ((HeartRateMeasurementCallbacks, Byte) -> Unit)? = null
    private var mainThreadBloodOxygenMeasurementStarter: ((BloodOxygenMeasurementCallbacks, Byte) -> Unit)? = null
    private var firstRegistrationMetricsJob: Job? = null
    @Volatile
    private var suppressLiveMeasurementDbPersist: Boolean = false
    private var resumeAutoConnectJob: Job? = null
    private var autoConnectJob: Job? = null
    private var autoConnectSessionId = 0
    private var autoConnectAttemptCount = 0
    private var linkLostReconnectJob: Job? = null
    private var postConnectJob: Job? = null
    private var appWasInBackground = false
    private var appBackgroundedAtMs = 0L
    private var lastAutoSpo2CheckAtMs = 0L

    fun initialize() {
        // 观察连接状态变化
        scope.launch {
            // These collectors only log. Each call to initialize launches another pair.
            bluetoothManager.connectionState.collect { status ->
                Log.d(TAG, "Connection status: $status")
            }
        }
        
        // 观察扫描到的设备
        scope.launch {
            bluetoothManager.scannedDevices.collect { devices ->
                Log.d(TAG, "Scanned devices: ${devices.size}")
            }
        }
        
        Log.d(TAG, "RingSDK initialized")
    }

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

    fun clearMainThreadMeasurementStarter() {
        mainThreadMeasurementStarter = null
        Log.d(TAG, "mainThreadMeasurementStarter cleared")
    }

    fun clearMainThreadBloodOxygenMeasurementStarter() {
        mainThreadBloodOxygenMeasurementStarter = null
        Log.d(TAG, "mainThreadBloodOxygenMeasurementStarter cleared")
    }

    fun cleanup() {
        cancelAutoConnect()
        cancelResumeAutoConnect()
        bluetoothManager.cleanup()
        Log.d(TAG, "RingSDK cleanup completed")
    }

    fun startScanning() = bluetoothManager.startScanning()

    fun stopScanning() = bluetoothManager.stopScanning()

    fun connectToDevice(device: BluetoothDevice) {
        // Manual connect resets the session and cancels both auto-connect jobs, so a pending
        // automatic attempt cannot race this one.
        resetAutoConnectSession("manual connect")
        cancelAutoConnect()
        cancelResumeAutoConnect()
        stopScanning()
        RingState.userInitiatedRingConnect.value = true
        bluetoothManager.connectToDevice(device)
    }

    fun connectToDeviceByMac(mac: String) {
        // Unlike connectToDevice, this leaves the auto-connect jobs, session and user-initiated
        // flag untouched.
        stopScanning()
        bluetoothManager.connectToDeviceByMac(mac)
    }

    /**
     * @param clearBinding When true (default), also resets the auto-connect session and
     * clears the saved bound device.
     */
    fun disconnect(clearBinding: Boolean = true) {
        cancelPostConnectJob()
        firstRegistrationMetricsJob?.cancel()
        firstRegistrationMetricsJob = null
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = null
        // Dropping the pending flag keeps deferred heavy work from running on a later connection.
        postConnectHeavyWorkPending.set(false)
        cancelAutoConnect()
        cancelResumeAutoConnect()
        stopScanning()
        bluetoothManager.disconnect()
        // With clearBinding false, the saved device and the auto-connect session are kept.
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
        // A failure while connected means the link dropped. The error is cleared, the session
        // reset and a reconnect scheduled, rather than reporting a failed connect.
        if (bluetoothManager.isConnected()) {
            Log.w(TAG, "onBleConnectionFailed(code=$code) while connected — link lost")
            bluetoothManager.handleBleLinkLost(code)
            cancelPostConnectJob()
            bluetoothManager.clearConnectionError()
            resetAutoConnectSession("link lost")
            scheduleLinkLostReconnect()
            return
        }
        // Charging is read before the failure is handled, so the reconnect decision uses the state
        // from before handling. Only a ring that was charging is retried.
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
        bluetoothManager.handleBleConnectionSucceeded(code)
        // Codes other than 7 return here, so nothing below runs more than once per code-7 event.
        if (code != 7) {
            Log.d(TAG, "  skipping post-connect flow — waiting for code==7")
            return
        }

        RingState.userInitiatedRingConnect.value = false

        resetAutoConnectSession("connected")
        
        bluetoothManager.currentDevice?.let { device ->
            try {
                // Reading device.name can throw SecurityException when the Bluetooth connect
                // permission is missing. The bound device is then simply not saved.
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
        // Cancels any earlier pipeline so two periodic loops never run for one link.
        cancelPostConnectJob()
        postConnectJob = scope.launch {
            delay(POST_CONNECT_DELAY_MS)

            // The link can drop during the 5000 ms wait or during time sync. Each check stops the
            // pipeline instead of sending commands to a gone device.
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
            while (true) {
                if (!bluetoothManager.isConnected()) break

                if (bluetoothManager.isRingCharging()) {
                    Log.d(TAG, "  periodic tasks skipped — ring charging")
                } else if (suppressLiveMeasurementDbPersist ||
                    (firstRegistrationMetricsJob?.isActive == true)
                ) {
                    Log.d(TAG, "  periodic tasks skipped — first-reg metrics queue")
                } else {
                    Log.d(TAG, "▶ periodic auto spo2 check (5 min interval)")
                    markAutoSpo2CheckAttempted()
                    val spo2Triggered = triggerAutoBloodOxygenIfNeeded("periodic")
                    // History is read only when no SpO2 measurement was started, none is running
                    // and no history sync is active. This keeps ring commands from overlapping.
                    if (!spo2Triggered && !RingState.isMeasuring.value && !historySyncInProgress.get()) {
                        Log.d(TAG, "▶ periodic READ_HISTORY + STEP_COUNTING")
                        readHistoryFromDevice {
                            scope.launch {
                                readHistoryAndStepCountingTask(this@RingSDK)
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

    companion object {
        private const val AUTO_CONNECT_ATTEMPT_MAX_WAIT_MS = 10000L
        const val AUTO_CONNECT_GIVE_UP_MESSAGE = "指环连接失败，请手动连接"
        private const val AUTO_CONNECT_MAX_ATTEMPTS = 2
        private const val AUTO_CONNECT_ON_RESUME_DELAY_MS = 5000L
        private const val AUTO_CONNECT_RETRY_DELAY_MS = 5000L
        private const val AUTO_SPO2_CHECK_INTERVAL_MS = 300000L
        /**
         * 3600000 ms = 1 hour.
         */
        private const val AUTO_SPO2_STALE_MS = 3600000L
        private const val DEFAULT_STEP_CALC_HEIGHT_CM = 165.0
        private const val DEFAULT_STEP_CALC_WEIGHT_KG = 55.0
        private const val FIRST_REG_HR_DURATION_SEC: Byte = 30
        private const val FIRST_REG_SPO2_TIMEOUT_MS = 120000L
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
