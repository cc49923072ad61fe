package com.bellavia.ring.sdk

import android.content.Context
import android.util.Log
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.RingHealthDatabase
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 戒指 SDK
 */
class RingSDK(
    // ════════════════════════════════════════════════════════════════
    //  核心组件
    // ════════════════════════════════════════════════════════════════
    val context: Context,
    val bluetoothManager: RingBluetoothManager,
    val scope: CoroutineScope,
) {

    private var mainThreadBloodOxygenMeasurementStarter: ((com.bellavia.ring.BloodOxygenMeasurementCallbacks, Byte) -> Unit)? = null

    private suspend fun awaitSilentBloodOxygenMeasurement(): Boolean {
        // Worst case this takes about 251 s: 3 s wait, up to 120 s for the first attempt, 8 s
        // wait, then up to 120 s for the retry.
        ensureMeasurementSessionEnded()
        // 先结束残留测量会话并等待 3s，首次失败后 8s 再重试一次。
        delay(3000L)
        if (awaitSilentBloodOxygenMeasurementOnce(attempt = 1)) {
            return true
        }

        Log.w(TAG, "  first-reg SpO2 failed, retry after 8000ms")
        delay(8000L)
        // The first attempt may have left a session open, so it is closed again before the retry.
        ensureMeasurementSessionEnded()
        val ok = awaitSilentBloodOxygenMeasurementOnce(attempt = 2)
        Log.d(TAG, "  first-reg SpO2 retry finished ok=$ok")
        return ok
    }

    private suspend fun awaitSilentBloodOxygenMeasurementOnce(attempt: Int): Boolean {
        val result = withTimeoutOrNull(120_000L) {
            suspendCancellableCoroutine<Boolean> { cont ->
                var settled = false
                // The callbacks and the start-rejected path can each try to finish the wait, so
                // only the first result is used and resume runs at most once.
                fun settle(value: Boolean) {
                    if (!settled) {
                        settled = true
                        if (cont.isActive) cont.resume(value)
                    }
                }

                // 静默等待测量完成或失败，失败时返回 false。
                val startBool = startBloodOxygenMeasurement(object : com.bellavia.ring.BloodOxygenMeasurementCallbacks {
                    override fun onStart() {
                        Log.d(TAG, "  first-reg SpO2 attempt=$attempt started")
                    }

                    override fun onProgress(progress: Int) {
                        Log.d(TAG, "  first-reg SpO2 attempt=$attempt progress=$progress")
                    }

                    override fun onSuccess(bloodOxygen: com.bellavia.ring.BloodOxygenData) {
                        Log.d(
                            TAG,
                            "  first-reg SpO2 attempt=$attempt success: value=${bloodOxygen.value}" +
                                " ts=${bloodOxygen.timestamp}"
                        )
                        settle(true)
                    }

                    override fun onFailure(errorCode: Byte, errorMessage: String) {
                        Log.w(TAG, "  first-reg SpO2 attempt=$attempt failed: code=$errorCode msg=$errorMessage")
                        settle(false)
                    }
                }, 0.toByte())

                if (!startBool) {
                    // 启动被拒绝时不等待回调，直接返回失败。
                    settle(false)
                    return@suspendCancellableCoroutine
                }

                // This is registered only after a successful start, so a timeout from
                // withTimeoutOrNull stops the running measurement, while a rejected start has
                // nothing to stop.
                cont.invokeOnCancellation {
                    Log.w(TAG, "  first-reg SpO2 attempt=$attempt wait cancelled — stopping blood oxygen")
                    try {
                        stopBloodOxygenMeasurement()
                    } catch (_: Exception) {
                        // best effort
                    }
                }
            }
        }
        // The block only ever yields true or false, so null here means the 120 s timeout ran out.
        if (result != null) return result

        Log.w(TAG, "  first-reg SpO2 attempt=$attempt timed out after 120000ms")
        // Cancellation only stopped blood oxygen; this also stops heart rate and resets the
        // measuring flag and progress.
        ensureMeasurementSessionEnded()
        return false
    }

    /**
     * 用 RingState.healthData 里的 bloodOxygen 补丁最近一条 data 行。
     */
    internal suspend fun patchRecentBloodOxygenFromRingState(reason: String) {
        val healthData = com.bellavia.ring.data.RingState.healthData.value ?: return
        val spo2 = healthData.bloodOxygen ?: return
        // Readings outside 80..100 are ignored and never written.
        if (spo2 !in 80..100) return
        val mac = bluetoothManager.getCurrentDevice()?.address ?: return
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
                // An existing value is kept, so this only fills gaps and never overwrites a stored
                // reading.
                if (target.bloodOxygen != null) {
                    // 已经有值，不再覆盖
                    return@withContext
                }
                // 按时间戳合并，仅写入 bloodOxygen
                val merged = com.bellavia.ring.data.local.DailyHealthDataEntity(
                    timestamp = target.timestamp,
                    date = target.date,
                    deviceMac = mac,
                    bloodOxygen = spo2
                )
                val newId = dao.insertOrMergeByTimestamp(merged)
                // A return of -1 is treated as no write, so lastDbWrite is left unchanged.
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

    private fun ensureMeasurementSessionEnded() {
        try {
            stopHeartRateMeasurement()
        } catch (_: Exception) {}
        try {
            stopBloodOxygenMeasurement()
        } catch (_: Exception) {}
        // The flags are reset even when either stop call throws.
        RingState.isMeasuring.value = false
        RingState.measurementProgress.value = 0
    }

    private suspend fun awaitSilentHistorySync(reason: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            syncHistorySilently(reason) {
                // Resumes only while the caller is still waiting, so a late callback after
                // cancellation does nothing.
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /**
     * 统一血氧兜底：若最近 [staleWindowMs] 内无 spo2 记录则立即触发一次自动测量。
     */
    private suspend fun triggerAutoBloodOxygenIfNeeded(
        reason: String = "auto",
        staleWindowMs: Long = 60 * 60 * 1000L,
    ): Boolean {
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
        // If the query fails, no measurement starts, rather than measuring without knowing the
        // latest value.
        val alreadyHave = try {
            withContext(Dispatchers.IO) {
                val latest = RingHealthDatabase.getDatabase(context).dailyHealthDataDao().getLatestByMac(mac)
                latest?.bloodOxygen != null &&
                    System.currentTimeMillis() - latest.timestamp <= staleWindowMs
            }
        } catch (e: Exception) {
            Log.w(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): spo2 query failed — ${e.message}")
            return false
        }
        if (alreadyHave) {
            // With the default window, 3,600,000 / 60,000 = 60 minutes.
            val minutes = staleWindowMs / 60_000L
            Log.d(TAG, "  triggerAutoBloodOxygenIfNeeded($reason): spo2 within ${minutes}min, skip")
            return false
        }
        // The database query suspends, so measuring state and connection are checked again before
        // starting.
        if (!RingState.isMeasuring.value && bluetoothManager.isConnected()) {
            val minutes = staleWindowMs / 60_000L
            Log.d(TAG, "▶ triggerAutoBloodOxygenIfNeeded($reason): no spo2 in ${minutes}min — starter=${if (mainThreadBloodOxygenMeasurementStarter != null) "set" else "NULL"}")
            startAutoBloodOxygenMeasurement(reason)
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "RingSDK"
    }

}
