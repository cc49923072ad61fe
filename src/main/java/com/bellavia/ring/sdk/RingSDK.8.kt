package com.bellavia.ring.sdk

import android.content.Context
import android.util.Log
import com.lm.sdk.LogicalApi
import com.lm.sdk.mode.DistanceCaloriesBean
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
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class RingSDK(private val context: Context) {

    companion object {
        private const val TAG = "RingSDK"
    }
    
    /**
     * SupervisorJob keeps one failing child from cancelling the other connect jobs. Every job runs
     * on Main, which serializes the plain counters.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    val bluetoothManager = RingBluetoothManager(context)
    
    /** 当前进行中的自动连接任务（扫描或连接中） */
    private var autoConnectJob: Job? = null
    /** 恢复时发起的自动连接任务；[scheduleAutoConnectGiveUpIfNeeded] 会等待其结束后再判定 */
    @Volatile
    private var resumeAutoConnectJob: Job? = null
    /** 失联后发起重连的 Job；[scheduleAutoConnectGiveUpIfNeeded] 会等待其结束后再判定 */
    @Volatile
    private var linkLostReconnectJob: Job? = null
    
    /** 自动连接单次会话内已发起的扫描/连接尝试次数（含失败重试），用于会话结束仍未连上时设置放弃提示 */
    private var autoConnectAttemptCount: Int = 0
    
    /** 自动连接会话 id，用于「尝试结束」判定时忽略过时的会话 */
    private var autoConnectSessionId: Int = 0
    
    /**
     * 轮询连接状态直到本次连接尝试结束（已连接或不再处于连接中）；超时仍在连接中则中止本次尝试
     */
    private suspend fun awaitConnectAttemptFinished(): Boolean {
        val maxWaitMs = 10_000L
        val stepMs = 300L
        // 仅当 ConnectionStatus 仍处于连接中时继续轮询
        var elapsed = 0L
        // Polls every 300 ms for up to 10 s. That is 34 checks, so the wait can stretch to about
        // 10.2 s.
        while (elapsed < maxWaitMs) {
            val s = RingState.connectionStatus.value
            when {
                s.isConnected() -> return true
                !s.isConnecting() -> return false
                else -> {}
            }
            delay(stepMs)
            elapsed += stepMs
        }
        // 轮询超时：若仍在连接中，主动中止本次尝试
        Log.w(TAG, "Auto-connect attempt wait timeout (${maxWaitMs}ms)")
        if (RingState.connectionStatus.value.isConnecting()) {
            abortAutoConnectAttempt()
        }
        // This reads the manager directly, so an attempt aborted just above normally returns
        // false.
        return bluetoothManager.isConnected()
    }

    /** 停止扫描并中止当前连接尝试，同时抑制连接错误提示 */
    private fun abortAutoConnectAttempt() {
        stopScanning()
        // Error UI is suppressed before the abort, so this deliberate stop is not shown as a
        // connection failure. cancelAutoConnect turns it back on.
        bluetoothManager.setSuppressConnectionErrorUi(true)
        bluetoothManager.abortConnectAttempt()
    }

    /** 等待相关连接任务结束后，若会话未变、尝试次数不少于 2 次且仍未连接，更新「指环连接失败」提示（见 [RingState.autoConnectGiveUpMessage]） */
    private fun scheduleAutoConnectGiveUpIfNeeded(finishedSessionId: Int) {
        scope.launch {
            // 先让出一次，使已排队的任务先执行
            yield()
            resumeAutoConnectJob?.join()
            linkLostReconnectJob?.join()
            // Only an active auto-connect job is awaited, because a finished or cancelled one has
            // nothing left to decide.
            autoConnectJob?.takeIf { it.isActive }?.join()
            // 会话已变更则不处理
            if (finishedSessionId != autoConnectSessionId) return@launch
            // A single failed attempt never raises the give-up message. At least two are required.
            if (autoConnectAttemptCount < 2) return@launch
            if (bluetoothManager.isConnected()) return@launch
            RingState.autoConnectGiveUpMessage.value = "指环连接失败，请手动连接"
        }
    }

    // ========== 自动连接管理 ==========

    /**
     * 取消自动连接
     * 取消自动连接与失联重连任务，清除当前连接错误并恢复错误提示显示
     */
    private fun cancelAutoConnect() {
        // The id is bumped before cancelling, so any pending give-up check sees a stale session.
        autoConnectSessionId++
        autoConnectJob?.cancel()
        autoConnectJob = null
        linkLostReconnectJob?.cancel()
        linkLostReconnectJob = null
        // 清除当前连接错误
        bluetoothManager.clearConnectionError()
        bluetoothManager.setSuppressConnectionErrorUi(false)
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
        // Zero or negative steps return null without calling the library.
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
        val calendar = Calendar.getInstance()
        
        // 设置今日 0:00:00.000
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.timeInMillis
        
        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        // Any failure yields an empty list, and the result is then null.
        val useList = try {
            val deviceMac = try {
                bluetoothManager.getCurrentDevice()?.address
            } catch (e: SecurityException) {
                Log.w(TAG, "无法获取设备MAC地址", e)
                null
            }
            val allToday = dao.getByDateRange(today, today)
            // 优先按当前设备 MAC 过滤；过滤后为空则回退到当天该 date 下所有记录
            if (deviceMac != null) {
                val forDevice = allToday.filter { it.deviceMacAddress == deviceMac }
                // If the MAC filter leaves nothing, all of today's records are used instead.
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
    suspend fun getLastNightSleepStatistics(): SleepNightStatistics = withContext(Dispatchers.IO) {
        val (broadStart, broadEnd) = mainNightBroadWindowMs()
        val rows = fetchLastNightSleepRows(broadStart, broadEnd)
        // Rows without a main-sleep boundary fall back to the default window for the current local
        // time.
        val trimBounds = mainNightSleepBoundsFromRows(rows)
            ?: SleepStatisticsWindow.boundsForLocalNow()
        aggregateSleepNightFromRows(rows, trimBounds.first, trimBounds.second)
    }

    /** 与 [getLastNightSleepStatistics] 同一窗口，再用同一批行计算 morning meta */
    suspend fun getLastNightSleepForMonitoring(): Pair<SleepNightStatistics, SleepMorningWindowMeta> =
        withContext(Dispatchers.IO) {
            val (broadStart, broadEnd) = mainNightBroadWindowMs()
            val rows = fetchLastNightSleepRows(broadStart, broadEnd)
            // The same rows and bounds feed both results, so the statistics and the meta always
            // describe one window.
            val trimBounds = mainNightSleepBoundsFromRows(rows)
                ?: SleepStatisticsWindow.boundsForLocalNow()
            aggregateSleepNightFromRows(rows, trimBounds.first, trimBounds.second) to
                computeSleepMorningMetaFromRows(rows, trimBounds.first, trimBounds.second)
        }

}
