/*
 * Keeps a sliding buffer of the latest PPG samples and, once it holds WINDOW_LEN values, checks
 * every new sample's window for quality. A window passes when its spread is large enough and no
 * step between neighbours is too large. Callers call onMeasurementStart first, then feed samples
 * one at a time or in batches and read each WindowResult. The last passing window is kept in
 * validWindow. Only forceFinish stops intake, and onMeasurementStart or reset start it again.
 */
package com.bellavia.ring.ml

import android.util.Log
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * PPG 测量窗口管理器
 *
 * 职责:
 * 1. 缓存最近的 PPG 采样值
 * 2. 维护固定长度的循环缓冲区(150采样)
 * 3. 检测窗口质量(标准差和最大跳变)
 * 4. 判断是否找到符合条件的窗口
 *
 * 典型用法:
 * ```kotlin
 * val manager = PPGWindowManager()
 * manager.onMeasurementStart()
 * while (!manager.isFinished()) {
 *     val newValues = receiveSamples()
 *     val result = manager.onNewPPGSamples(newValues)
 *     when (result) {
 *         is WindowResult.Qualified -> processValidWindow(result.window)
 *         is WindowResult.NotQualified -> showError(result.reason)
 *         is WindowResult.NotReady -> continue
 *         is WindowResult.Timeout -> handleTimeout()
 *     }
 * }
 * ```
 */
class PPGWindowManager {

    /**
     * 窗口检查结果
     */
    sealed class WindowResult {
        /** 尚未完成(数据不足) */
        object NotReady : WindowResult()

        /** 找到符合条件的窗口 */
        data class Qualified(
            val window: FloatArray,
            val std: Float,        // 标准差
            val maxDiff: Float     // 最大跳变
        ) : WindowResult()

        /** 窗口不合格 */
        data class NotQualified(val std: Float, val maxDiff: Float, val reason: String) : WindowResult()

        /** 超时 */
        object Timeout : WindowResult()

        /** 已经完成,不再接收新数据 */
        object AlreadyFinished : WindowResult()
    }

    /**
     * A window passes only if its standard deviation is at least MIN_STD and its largest step
     * between neighbouring samples is at most DIFF_THRESHOLD.
     */
    companion object {
        private const val TAG = "PPGWindowManager"

        // 窗口参数
        const val WINDOW_LEN = 150              // 窗口长度(采样数)

        // 质量检查阈值
        const val MIN_STD = 1000.0f             // 最小标准差
        const val DIFF_THRESHOLD = 50000.0f     // 最大跳变阈值
    }

    /**
     * Holds at most WINDOW_LEN samples, oldest first, so the window always covers the most recent
     * samples.
     */
    private val ppgBuffer: MutableList<Float> = mutableListOf()
    private var startTime: Long = 0
    private var finished = false
    /**
     * Stays set to the last passing window even when later windows fail, until onMeasurementStart
     * or reset clears it.
     */
    private var validWindow: FloatArray? = null
    private var totalSampleCount = 0  // 用于调试：总采样数

    /**
     * 测量开始时调用
     */
    fun onMeasurementStart() {
        ppgBuffer.clear()
        startTime = System.currentTimeMillis()
        finished = false
        validWindow = null
        totalSampleCount = 0
        Log.d(TAG, "测量开始，等待PPG数据...")
    }

    /**
     * 处理新的PPG数据(逐个采样)
     *
     * @param greenValue PPG值
     * @return WindowResult 检查结果
     */
    fun onNewPPGSample(greenValue: Float): WindowResult {
        // The flag is set only by forceFinish, so without it samples keep being taken in.
        if (finished) {
            return WindowResult.AlreadyFinished
        }

        val currentTime = System.currentTimeMillis()

        // 循环缓冲：收满 WINDOW_LEN 点即判定

        // 添加新采样
        ppgBuffer.add(greenValue)
        totalSampleCount++

        // 保持缓冲区大小固定
        if (ppgBuffer.size > WINDOW_LEN) {
            // Dropping the head keeps the size at WINDOW_LEN. With a list this shifts every
            // element for each sample.
            ppgBuffer.removeAt(0)
        }

        // 每25个采样打印一次进度
        if (totalSampleCount % 25 == 0) {
            val elapsed = currentTime - startTime
            val bufSize = ppgBuffer.size
            Log.d(TAG, "采集进度: total=$totalSampleCount buf=$bufSize/$WINDOW_LEN elapsed=${elapsed}ms lastVal=${String.format("%.0f", greenValue)}")
        }

        // 等待缓冲区达到指定长度
        if (ppgBuffer.size < WINDOW_LEN) {
            // The first 149 samples always give NotReady. From the 150th on, every sample gives a
            // full window to judge.
            return WindowResult.NotReady
        }

        // 取出窗口
        val window = ppgBuffer.toFloatArray()

        // 检查窗口质量
        val qualityResult = checkWindowQuality(window)

        if (qualityResult.isGood) {
            validWindow = window

            Log.d(TAG, "✓ 合格窗口更新 total=$totalSampleCount std=${String.format("%.1f", qualityResult.std)} maxDiff=${String.format("%.1f", qualityResult.maxDiff)}")

            return WindowResult.Qualified(
                window = window,
                std = qualityResult.std,
                maxDiff = qualityResult.maxDiff
            )
        } else {
            // 不合格时才提示
            if (totalSampleCount % 10 == 0) {
                Log.d(TAG, "窗口不合格: ${qualityResult.reason} std=${String.format("%.1f", qualityResult.std)} maxDiff=${String.format("%.1f", qualityResult.maxDiff)}")
            }

            // Fail logs are written only when the total count is a multiple of 10, but a
            // NotQualified result is returned for every failing sample.
            return WindowResult.NotQualified(
                std = qualityResult.std,
                maxDiff = qualityResult.maxDiff,
                reason = qualityResult.reason ?: "质量不合格"
            )
        }
    }

    /**
     * 处理多个新PPG采样值(批量处理)
     *
     * @param greenValues PPG值列表
     * @return WindowResult 检查结果
     */
    fun onNewPPGSamples(greenValues: List<Float>): WindowResult {
        // Returns the result for the last value only, so a Qualified result in the middle of a
        // batch is not reported. An empty list gives NotReady.
        var result: WindowResult = WindowResult.NotReady
        for (value in greenValues) {
            result = onNewPPGSample(value)
            if (result is WindowResult.Timeout) {
                break
            }
        }
        return result
    }

    /**
     * 获取当前缓冲区大小
     */
    fun getBufferSize(): Int = ppgBuffer.size

    /**
     * 获取当前有效窗口
     */
    fun getValidWindow(): FloatArray? = validWindow

    /**
     * 检查是否已完成
     */
    fun isFinished(): Boolean = finished

    /**
     * 强制结束测量(即使窗口未找到)
     */
    fun forceFinish() {
        finished = true
    }

    /**
     * 重置状态
     */
    fun reset() {
        // totalSampleCount is not cleared here, unlike in onMeasurementStart, so the every-25 and
        // every-10 log cadence carries on from the old count.
        ppgBuffer.clear()
        startTime = 0
        finished = false
        validWindow = null
    }

    /**
     * 检查窗口质量
     *
     * @return 质量检查结果,包含数据有效性和诊断信息
     */
    private fun checkWindowQuality(window: FloatArray): QualityCheckResult {
        // 计算标准差
        val mean = window.average().toFloat()
        // Population variance, divided by n. Example: a window alternating 0 and 2000 has mean
        // 1000 and variance 1,000,000, so std is 1000. That equals MIN_STD, which is not below it,
        // so the window passes the spread check.
        val variance = window.map { (it - mean) * (it - mean) }.average().toFloat()
        val std = sqrt(variance)

        // 计算最大跳变
        var maxDiff = 0.0f
        for (i in 1 until window.size) {
            val diff = abs(window[i] - window[i - 1])
            if (diff > maxDiff) {
                maxDiff = diff
            }
        }

        return when {
            // The spread check comes first, so a window that is both flat and jumpy is reported as
            // flat.
            std < MIN_STD -> {
                QualityCheckResult(false, std, maxDiff, "信号过于平坦 (std=${String.format("%.1f", std)} < $MIN_STD)")
            }
            // In the alternating example, maxDiff is 2000, which is within 50000, so that window
            // is judged good.
            maxDiff > DIFF_THRESHOLD -> {
                QualityCheckResult(false, std, maxDiff, "信号跳变过大 (maxDiff=${String.format("%.1f", maxDiff)} > $DIFF_THRESHOLD)")
            }
            else -> {
                QualityCheckResult(true, std, maxDiff, null)
            }
        }
    }

    /**
     * 质量检查结果数据类
     */
    private data class QualityCheckResult(
        val isGood: Boolean,
        val std: Float,
        val maxDiff: Float,
        val reason: String?
    )
}
