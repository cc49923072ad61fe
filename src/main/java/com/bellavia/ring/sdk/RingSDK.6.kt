package com.bellavia.ring.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bellavia.ring.BloodOxygenMeasurementCallbacks
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 戒指 SDK - 封装蓝牙健康数据监测功能
 */
class RingSDK private constructor(
    private val context: Context,
    private val bluetoothManager: RingBluetoothManager,
    private val scope: CoroutineScope,
) {
    private var mainThreadMeasurementStarter: ((HeartRateMeasurementCallbacks, Byte) -> Unit)? = null
    private var mainThreadBloodOxygenMeasurementStarter: ((BloodOxygenMeasurementCallbacks, Byte) -> Unit)? = null

    @Volatile
    private var suppressLiveMeasurementDbPersist: Boolean = false

    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "RingSDK"
    }

    private fun startAutoBloodOxygenMeasurement(reason: String) {
        // Uses the same busy guard; if a measurement is already running, the false result is
        // ignored and no auto measurement starts.
        startBloodOxygenMeasurement(callbacks = AutoBloodOxygenMeasurementCallbacks(reason, this))
    }

    /**
     * 电池电量上报
     */
    fun onBattery(level: Int) {
        // Sample before handleBattery so a charging to not-charging transition can be detected;
        // heavy work resumes only on that edge.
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
        // Zero or negative counts are ignored so they never overwrite a stored step total.
        if (steps <= 0) return
        Log.d(TAG, "onStepCount: steps=$steps")
        val now = System.currentTimeMillis()
        val old = RingState.healthData.value
        RingState.healthData.value = (old ?: RingHealthData(steps = steps, timestamp = now)).copy(
            steps = steps,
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
        if (RingState.isMeasuring.value) {
            Log.w(TAG, "Measurement already in progress")
            return false
        }

        // Set before dispatch so a second start is rejected even while the posted starter is still
        // queued.
        RingState.isMeasuring.value = true
        RingState.measurementProgress.value = 0
        RingState.measurementError.value = null

        val wrappedCallbacks = HeartRateWrappedCallbacks(callbacks, this)
        // A non-null starter runs later on the main looper, so true means queued, not started;
        // failures then come through the wrapped callbacks.
        val mainThread = mainThreadMeasurementStarter
        if (mainThread != null) {
            Log.d(TAG, "▶ GET_HEART_ROTA via Activity-context starter duration=0x${durationSec.toString(16)} — thread=${Thread.currentThread().name}")
            mainHandler.post {
                mainThread(wrappedCallbacks, durationSec)
            }
        } else {
            Log.w(TAG, "⚠️ mainThreadMeasurementStarter is NULL — calling LmAPI directly as fallback — thread=${Thread.currentThread().name}")
            // Fallback: call LmAPI directly
            try {
                val modeRota = 0x01.toByte()
                com.lm.sdk.LmAPI.GET_HEART_ROTA(modeRota, durationSec, HeartRateListener(wrappedCallbacks, this))
            } catch (e: Exception) {
                Log.e(TAG, "startHeartRateMeasurement fallback failed: ${e.message}")
                // Roll back the busy flag and report -2 to both the SDK state and the caller, so a
                // failed start never leaves isMeasuring stuck.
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
        // Cleared even when STOP_HEART throws, so a new measurement can always start.
        RingState.isMeasuring.value = false
    }

    /**
     * 开始血氧测量（GET_HEART_Q2）
     */
    fun startBloodOxygenMeasurement(
        callbacks: BloodOxygenMeasurementCallbacks,
        waveForm: Byte = 0x00,
    ): Boolean {
        if (RingState.isMeasuring.value) {
            Log.w(TAG, "Blood oxygen measurement already in progress")
            return false
        }

        RingState.isMeasuring.value = true
        RingState.measurementProgress.value = 0
        RingState.measurementError.value = null

        val wrappedCallbacks = BloodOxygenWrappedCallbacks(callbacks, this)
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
                com.lm.sdk.LmAPI.GET_HEART_Q2(waveForm, BloodOxygenListener(wrappedCallbacks))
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
        RingState.healthData.value = (old ?: RingHealthData()).copy(
            heartRate = if (heart > 0) heart else old?.heartRate,
            hrv = if (heartRota > 0) heartRota else old?.hrv,
            stressIndex = if (yaLi in 0..100) yaLi else old?.stressIndex,
            temperatureRaw = if (temp > 0) temp else old?.temperatureRaw,
        )
        Log.d(TAG, "Measurement result: HR=$heart HRV=$heartRota stress=$yaLi temp=$temp")

        // 写入本地数据库（DailyHealthDataEntity）
        val hr    = heart.ignoreIfZero()
        val hrv   = heartRota.ignoreIfZero()
        // Stress 0 is kept in RingState (0..100 above) but not stored here, because the database
        // range is 1..100.
        val stress = if (yaLi in 1..100) yaLi else null
        val bt    = temp.ignoreIfZero()
        // Nothing to store, so no row is written; RingState has already been updated.
        if (hr == null && hrv == null && stress == null && bt == null) return
        // Checked after RingState is updated, so suppression only skips the database write. It is
        // @Volatile so a write from another thread is seen here without locking.
        if (suppressLiveMeasurementDbPersist) return

        // With no current device, rows are stored under the shared key "Unknown".
        val mac = bluetoothManager.getCurrentDevice()?.address ?: "Unknown"
        val ts  = System.currentTimeMillis()
        val entity = DailyHealthDataEntity(
            timestamp   = ts,
            dateMillis  = DailyHealthDataEntity.dayBoundaryMs(ts),
            mac         = mac,
            heartRate   = hr,
            hrv         = hrv,
            stress      = stress,
            bt          = bt,
        )
        scope.launch(Dispatchers.IO) {
            try {
                val db = RingHealthDatabase.getDatabase(context)
                val rowId = db.dailyHealthDataDao().insert(entity)
                Log.d(TAG, "[DB] measurement persisted: rowId=$rowId mac=$mac HR=$heart HRV=$heartRota temp=$temp")
                // Updated only after the insert succeeds; a failed insert is logged and dropped.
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
                        // The copy carries id = 0 and the new timestamp, so it goes to insert as a
                        // fresh row rather than under latest's id; heart rate falls back to the
                        // stored value when heart is 0 or less.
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
        // Stored as given, with no range check.
        RingState.measurementProgress.value = progress
    }

}
