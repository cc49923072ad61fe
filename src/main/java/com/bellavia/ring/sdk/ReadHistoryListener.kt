/*
 * Handles the ring's history-read callbacks, turning each progress record into a local database
 * row and, when it is newer, into the in-memory latest health snapshot. Each progress call first
 * posts UI progress through the main handler. It then reads and validates the bean fields, drops
 * records with no valid metric or dated before userCreatedAtMs, and hands the insert to an IO
 * coroutine. The shared Ref holders let the caller see whether any callback fired, whether any
 * bean arrived and how many inserts happened. Success, no-new-data and error all end the session
 * through onSessionTerminal.
 */
package com.bellavia.ring.sdk

import android.util.Log

import com.lm.sdk.inter.IHistoryListener
import com.lm.sdk.mode.HistoryDataBean
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.toDoubleOrNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 读取戒指历史数据的 [IHistoryListener] 回调。
 *
 * progress 逐条解析 HistoryDataBean：写入本地库，并在数据较新时刷新 RingState.healthData；
 * success / noNewDataAvailable / error 统一交给会话结束处理。
 */
internal class ReadHistoryListener(
    private val callbackFired: Ref.BooleanRef,
    private val sdk: RingSDK,
    private val showSyncUi: Boolean,
    private val receivedAnyData: Ref.BooleanRef,
    private val sdf: SimpleDateFormat,
    private val userCreatedAtMs: Long,
    private val dbInsertCount: Ref.IntRef,
    private val onSessionTerminal: (String) -> Unit,
) : IHistoryListener {
    override fun progress(d: Double, bean: HistoryDataBean?) {
        // This is set before the null check, so the caller can tell the ring responded even when
        // no bean is delivered.
        callbackFired.element = true
        val progress = sdk.normalizeHistorySyncProgress(d)
        // success() 之前 UI 进度最多显示到 99%
        val uiProgress = progress.coerceAtMost(0.99f)
        if (showSyncUi) {
            sdk.mainHandler.post {
                // The posted block runs later, so the in-progress flag is checked again to stop a
                // late post from reactivating the bar after the session has ended.
                if (sdk.historySyncInProgress.get()) {
                    RingState.historySyncActive.value = true
                    RingState.historySyncProgress.value = uiProgress
                }
            }
        }

        // A null bean still advances the UI progress but carries no record, and it leaves
        // receivedAnyData untouched.
        if (bean == null) return
        receivedAnyData.element = true

        // ── 读取时间 ──
        // 戒指回传的可能是"秒"而非"毫秒"；无效或读取失败时用当前时间。
        val epochMs = try {
            val raw = bean.time
            when {
                // 秒级时间戳 → 毫秒
                raw in 1_000_000_000L..9_999_999_999L -> raw * 1000L
                raw > 0 -> raw
                else -> System.currentTimeMillis()
            }
        } catch (_: Exception) {
            System.currentTimeMillis()
        }

        // ── 读取 HistoryDataBean 的各字段，每个字段单独 try-catch ──
        val tempData     = try { bean.temperatureData } catch (_: Exception) { null }
        // sleepType <= 0 视为无睡眠数据
        val sleepType    = try { bean.sleepType.takeIf { it > 0 } } catch (_: Exception) { null }
        // Each metric is looked up under several candidate field names, because the bean may
        // expose it under any of them.
        val hr           = sdk.tryGetInt(bean, "heartRate", "heart", "hr")
        val hrv          = sdk.tryGetInt(bean, "hrv", "HRV", "heartRateVariability")
        val stress       = sdk.tryGetInt(bean, "stressIndex", "stress", "yaLi")
        val spO2         = sdk.tryGetInt(bean, "bloodOxygen", "spo2", "SpO2", "oxygen")
        val stepCount    = sdk.tryGetInt(bean, "steps", "stepCount", "step_count", "step", "walk")
        // temperatureData 为摄氏度字符串，按 ×100 的整数保存；没有该字符串时按字段名读取
        val tempRaw = if (!tempData.isNullOrEmpty()) {
            // For example, "36.5" gives 3650. An unparsable string gives null and does not fall
            // back to the named fields.
            tempData.toDoubleOrNull()?.let { (100 * it).roundToInt() }
        } else {
            sdk.tryGetInt(bean, "temperature", "temp", "bodyTemperature")
        }
        // For example, a normalized progress of 0.42 is logged as 42%.
        val progressPercent = (progress * 100).toInt().coerceIn(0, 100)

        // 0 视为无效值
        val hrFinal        = sdk.ignoreIfZero(hr)
        val hrvFinal       = sdk.ignoreIfZero(hrv)
        val stressFinal    = sdk.ignoreIfZero(stress)
        val tempFinal      = sdk.ignoreIfZero(tempRaw)
        // Oxygen is derived from SpO2 together with the heart readings, so a positive raw SpO2 can
        // still come out null. The check below logs that case.
        val oxygen         = sdk.historyBloodOxygenFromBean(spO2, hrv, hr, stress)
        val stepCountFinal = if (stepCount != null && stepCount > 0) stepCount else null

        if (spO2 != null && spO2 > 0 && oxygen == null) {
            val hrSession = sdk.isHrCollectionSession(hr, hrv, stress)
            Log.d(
                "RingSDK",
                "  HISTORY spo2 filtered raw=$spO2 hr=$hr hrv=$hrv stress=$stress (hrSession=$hrSession)",
            )
        }

        // ── 数据快照日志 ──
        Log.d(
            "RingSDK",
            "  HISTORY sdkRaw=$d → $progressPercent% ts=${sdf.format(Date(epochMs))} sleep=$sleepType " +
                "temp=$tempData HR=$hr HRV=$hrv stress=$stress spo2=$spO2 spo2Used=$oxygen steps=$stepCount",
        )

        // 所有指标都无效时跳过该条
        if (
            hrFinal == null && hrvFinal == null && stressFinal == null && tempFinal == null &&
            oxygen == null && sleepType == null && stepCountFinal == null
        ) {
            Log.v("RingSDK", "  HISTORY skip (all ring metrics zero/invalid) ts=${sdf.format(Date(epochMs))}")
            return
        }

        // 早于用户创建时间的数据不写入
        if (epochMs < userCreatedAtMs) {
            Log.d("RingSDK", "  HISTORY skip (before user created_at) ts=$epochMs cutoff=$userCreatedAtMs")
            return
        }

        // ── 写入本地 DB ──
        val deviceMac = sdk.bluetoothManager.getCurrentDevice()?.address ?: "Unknown"
        val dayMs = DailyHealthDataEntity.dayBoundaryMs(epochMs)
        val entity = DailyHealthDataEntity(
            0L,
            epochMs,
            dayMs,
            deviceMac,
            hrFinal,
            hrvFinal,
            stressFinal,
            tempFinal,
            oxygen,
            stepCountFinal,
            sleepType,
        )
        // 写库放到 IO 线程
        sdk.scope.launch(Dispatchers.IO) {
            // The insert runs asynchronously, so dbInsertCount can still grow after this method
            // returns, and even after a terminal callback.
            DbInsertStep(sdk, epochMs, deviceMac, entity, dbInsertCount).run()
        }

        // ── 同步更新内存中的最新数据 ──
        val currentHd = RingState.healthData.value
        // Only a strictly newer timestamp replaces the snapshot. Equal or older records are
        // written to the database but never roll the snapshot back.
        if (currentHd == null || epochMs > currentHd.timestamp) {
            // This falls back to tempFinal when tempData is missing or unparsable, which covers
            // temperatures read from the named fields.
            val latestTemp = tempData?.toDoubleOrNull()?.let { sdk.ignoreIfZero((it * 100).roundToInt()) } ?: tempFinal
            // 优先用本条数据，缺失的指标回退到 currentHd
            RingState.healthData.value = RingHealthData(
                heartRate = hrFinal ?: currentHd?.heartRate,
                hrv = hrvFinal ?: currentHd?.hrv,
                stressIndex = stressFinal ?: currentHd?.stressIndex,
                temperatureRaw = latestTemp ?: currentHd?.temperatureRaw,
                bloodOxygen = oxygen ?: currentHd?.bloodOxygen,
                stepCount = stepCountFinal ?: currentHd?.stepCount,
                timestamp = epochMs,
            )
        }
    }

    override fun success() {
        // All three terminal callbacks end the session through this one handler; only the label
        // differs.
        onSessionTerminal("success()")
    }

    override fun noNewDataAvailable() {
        onSessionTerminal("noNewDataAvailable()")
    }

    override fun error(code: Int) {
        // Only the error path logs at warning level before ending the session.
        Log.w("RingSDK", "▶ HISTORY error(code=$code)")
        onSessionTerminal("error($code)")
    }
}
