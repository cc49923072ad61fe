package com.bellavia.ring.sdk

import android.content.Context
import android.util.Log
import com.lm.sdk.LmAPI
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import com.bellavia.ring.ml.OrganScoreResult
import com.bellavia.ring.ml.PPGPreprocessor
import com.bellavia.ring.ml.PPGWindowManager
import com.bellavia.ring.ml.TFLiteInference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class RingSDK(context: Context) {

    companion object {
        private const val TAG = "RingSDK"
    }

    private val context: Context = context.applicationContext
    val bluetoothManager = RingBluetoothManager(this.context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val prefs = this.context.getSharedPreferences("ring_sdk", Context.MODE_PRIVATE)


    @Volatile
    private var ppgWaveformListener: ((String) -> Unit)? = null


    private suspend fun fetchLastNightSleepRows(
        windowStartMs: Long,
        windowEndMs: Long
    ): List<DailyHealthDataEntity> {
        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        return try {
            val rowsAllDevices =
                dao.getByTimestampRange(windowStartMs, windowEndMs)
            val mac = try {
                bluetoothManager.getCurrentDevice()?.address
            } catch (e: SecurityException) {
                Log.w(TAG, "无法获取设备MAC地址", e)
                null
            }
            // Without a known MAC the rows cannot be filtered by device, so every device's rows in
            // the window are used.
            if (mac == null) return rowsAllDevices
            val rowsForDevice =
                dao.getByTimestampRangeAndMac(windowStartMs, windowEndMs, mac)
            if (rowsForDevice.isEmpty()) {
                Log.w(TAG, "昨夜睡眠: MAC=$mac 无记录，不按设备过滤")
                return rowsAllDevices
            }
            // Fall back to every device's rows when the current device has no sleep-stage rows but
            // another device in the window does.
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
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return

        // The name is capped at 12 UTF-8 bytes, not characters: a name of five 3-byte characters
        // (15 bytes) keeps only the first 12 bytes, i.e. four characters.
        val maxBytes = 12
        val utf8Bytes = trimmed.toByteArray(Charsets.UTF_8)
        val finalName = if (utf8Bytes.size > maxBytes) {
            String(utf8Bytes.copyOf(maxBytes), Charsets.UTF_8)
        } else {
            trimmed
        }

        prefs.edit().putString("bound_name", finalName).apply()

        // The shared connection state takes the new name whether or not the ring is connected.
        val current = RingState.connectionStatus.value
        RingState.connectionStatus.value = current.copy(name = finalName)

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

        val inference = TFLiteInference(context)
        inference.initialize()

        val windowManager = PPGWindowManager()
        windowManager.onMeasurementStart()

        val resultDeferred = CompletableDeferred<Result<OrganDiagnosisWithVitals>>()
        var packetCount = 0
        var lastHeartRate = 0
        var lastHrv = 0
        var lampOnCount = 0
        var lampOffCount = 0

        fun withVitals(score: OrganScoreResult): OrganDiagnosisWithVitals =
            OrganDiagnosisWithVitals(score, lastHeartRate, lastHrv, lampOnCount, lampOffCount)

        ppgWaveformListener = listener@{ raw: String ->
            packetCount++

            val greenValues = PPGPreprocessor.extractGreenChannel(listOf(raw))
            // Log only the first three packets and every 20th after that, to limit log volume.
            if (packetCount <= 3 || packetCount % 20 == 0) {
                Log.d(TAG, "waveformData #${packetCount}: raw.len=${raw.length} greenValues=${greenValues.size} buf=${windowManager.getBufferSize()}/150")
            }
            if (greenValues.isEmpty()) {
                // Diagnose raw packet format: dump first 80 chars to log
                Log.w(TAG, "waveformData #${packetCount}: 解析到0个green值 raw前80=${raw.take(80)}")
            }
            // Packets with no green values are not passed to the window manager.
            if (greenValues.isEmpty()) return@listener

            val result = windowManager.onNewPPGSamples(greenValues.toList())
            if (result is PPGWindowManager.WindowResult.Qualified) {
                Log.d(TAG, "performOrganDiagnosis: PPG合格窗口已记录，继续采集 packets=$packetCount")
            }
        }

        Log.d(TAG, "performOrganDiagnosis: 启动心率测量以触发PPG回调 (30s)")
        startHeartRateMeasurement(object : HeartRateMeasurementCallbacks {
            override fun onProgress(second: Int, totalSeconds: Int, currentHeartRate: Int) {
                if (totalSeconds > 0) {
                    // Integer percentage: second 15 of 30 reports 50.
                    onProgress?.invoke(second * 100 / totalSeconds)
                }
            }

            override fun onLampOn() {
                lampOnCount++
                Log.d(TAG, "performOrganDiagnosis: 彩灯开启 #$lampOnCount")
            }

            override fun onLampOff() {
                lampOffCount++
                Log.d(TAG, "performOrganDiagnosis: 彩灯关闭 #$lampOffCount")
            }

            override fun onResult(isSuccess: Boolean, heartRate: Int, hrv: Int) {
                Log.d(TAG, "performOrganDiagnosis: 心率测量完成 success=$isSuccess hr=$heartRate hrv=$hrv packets=$packetCount")
                lastHeartRate = heartRate
                lastHrv = hrv
                // Clear the listener before inference so late waveform packets no longer feed the
                // window manager while it is being scored.
                ppgWaveformListener = null
                // runCatching turns an inference exception into a failed Result, so the deferred
                // is still completed.
                val outcome = runCatching { withVitals(inference.runOrganDiagnosis(windowManager)) }
                inference.close()
                resultDeferred.complete(outcome)
            }
        }, 30)

        // 35 s allows 5 s beyond the 30 s measurement for the result callback; on timeout the
        // listener and interpreter are released here instead.
        val result = withTimeoutOrNull(35_000L) {
            resultDeferred.await()
        } ?: run {
            Log.e(TAG, "performOrganDiagnosis: 35秒整体超时 packets=$packetCount buf=${windowManager.getBufferSize()}")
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
}
