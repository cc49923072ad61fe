/*
 * Turns a raw PPG sample stream into a flat 224×224 float image for a model. preprocess first runs
 * qualityCheck and throws if it fails. It then takes the first 150 samples, subtracts a 25-point
 * moving average, stretches them linearly to 224 points, min-max scales them to [0, 1] and repeats
 * each point across one image row. extractGreenChannel and parseWaveData build the float input
 * from text packets, and generateMockPPGSignal builds synthetic input. The object keeps no mutable
 * state between calls.
 */
package com.bellavia.ring.ml

import android.util.Log
import java.util.Random
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * PPG信号预处理器
 * 
 * 处理流程：
 * 1. 质量检测（帧数 + 标准差）
 * 2. 取前 150 点并去基线漂移（滑动平均）
 * 3. 线性插值到 224 点
 * 4. 归一化到 [0, 1]
 * 5. 转换为 224×224 图像格式（每行填充对应点的值）
 */
object PPGPreprocessor {
    
    private const val TAG = "PPGPreprocessor"
    /**
     * qualityCheck requires at least this many samples and measures only the first this many.
     */
    private const val TARGET_LEN = 150   // 模型输入长度
    private const val TARGET_SIZE = 224  // 输出图像边长
    // std（标准差）阈值：低于此值视为信号过于平坦
    private const val MIN_STD = 1000.0f
    /**
     * 主预处理管道
     * @param rawSignal 原始PPG信号
     * @return 预处理结果（224×224 图像数据及质量检测结果）
     * @throws IllegalArgumentException 信号质量不合格时抛出
     */
    fun preprocess(rawSignal: FloatArray): PreprocessResult {
        Log.d(TAG, "preprocess: 原始信号 size=${rawSignal.size} min=${"%.0f".format(rawSignal.minOrNull())} max=${"%.0f".format(rawSignal.maxOrNull())}")
        // Step 1: 质量检测（质量不合格则抛出异常，不做预处理）
        val qualityCheck = qualityCheck(rawSignal)
        // Rejecting here means later steps only ever see at least 150 samples, so the slice below
        // is always exactly 150 points long.
        if (!qualityCheck.isValid) {
            Log.e(TAG, "preprocess: 质量不合格 → ${qualityCheck.errorMessage}")
            throw IllegalArgumentException("信号质量不合格: ${qualityCheck.errorMessage}")
        }
        Log.d(TAG, "preprocess: QC通过 std=${"%.1f".format(qualityCheck.std)} maxDiff=${"%.1f".format(qualityCheck.maxDiff)}")
        // Step 2: 去基线漂移
        // 滑动平均，移除低频漂移
        val baselineRemoved = removeBaseline(rawSignal.copyOfRange(0, minOf(150, rawSignal.size)))
        Log.d(TAG, "preprocess: 去基线后 min=${"%.1f".format(baselineRemoved.minOrNull())} max=${"%.1f".format(baselineRemoved.maxOrNull())}")
        // Step 3: 插值到 224 点
        val interpolated = interpolate(baselineRemoved, TARGET_SIZE)
        Log.d(TAG, "preprocess: 插值 ${minOf(150, rawSignal.size)}pts → ${interpolated.size}pts")
        // Step 4: 归一化到 [0, 1]
        val normalized = normalize(interpolated)
        Log.d(TAG, "preprocess: 归一化后 min=${"%.4f".format(normalized.minOrNull())} max=${"%.4f".format(normalized.maxOrNull())}")
        // Step 5: 转换为图像格式 (224 x 224)
        val imageData = convertToImage(normalized)
        Log.d(TAG, "preprocess: 图像生成完成 size=${imageData.size} (224×224)")
        
        return PreprocessResult(
            processedData = imageData,
            qualityCheck = qualityCheck
        )
    }
    
    /**
     * 信号质量检测
     * 
     * 1. 点数不足 TARGET_LEN 则不合格
     * 2. 取前 TARGET_LEN 个点，计算均值、标准差和相邻点最大差值
     * 3. 标准差 < MIN_STD → 信号过于平坦，不合格
     */
    fun qualityCheck(signal: FloatArray): QualityCheckResult {
        // 帧数不足
        if (signal.size < TARGET_LEN) {
            Log.w(TAG, "qualityCheck: 帧数不足 ${signal.size}/$TARGET_LEN")
            return QualityCheckResult(
                isValid = false,
                errorMessage = "信号帧数不足 (需要至少 $TARGET_LEN 个点)",
                maxDiff = 0.0f,
                std = 0.0f
            )
        }
        // Because of the guard above, this slice always holds exactly TARGET_LEN points.
        val slice = signal.copyOfRange(0, minOf(TARGET_LEN, signal.size))
        // 计算 mean 和 std
        val mean = slice.average().toFloat()
        // Population standard deviation (divides by N), computed from the float mean.
        val std = sqrt(slice.map { (it - mean) * (it - mean) }.average().toFloat())
        // 计算相邻点最大差值
        val maxDiff = (0 until slice.size - 1).maxOfOrNull { abs(slice[it + 1] - slice[it]) } ?: 0.0f
        Log.d(TAG, "qualityCheck: mean=${"%.0f".format(mean)} std=${"%.1f".format(std)} maxDiff=${"%.1f".format(maxDiff)} (阈值 std≥$MIN_STD)")
        // 检查信号幅度是否过小
        if (std < MIN_STD) {
            return QualityCheckResult(
                isValid = false,
                errorMessage = "信号过于平坦 (std=${"%.1f".format(std)} < $MIN_STD)",
                maxDiff = maxDiff,
                std = std
            )
        }
        return QualityCheckResult(isValid = true, errorMessage = null, maxDiff = maxDiff, std = std)
    }
    
    /**
     * 去基线漂移
     * 
     * 使用 25 点滑动平均估计基线并从信号中减去
     */
    private fun removeBaseline(signal: FloatArray): FloatArray {
        val windowSize = 25
        val result = FloatArray(signal.size)
        
        for (i in signal.indices) {
            // The window spans i-12 to i+12 and is clipped at the edges, so i=0 averages only
            // indices 0..12 (13 points). It always contains i, so count is never zero.
            val windowStart = (i - windowSize / 2).coerceAtLeast(0)
            val windowEnd = (i + windowSize / 2 + 1).coerceAtMost(signal.size)
            var sum = 0f
            var count = 0
            for (j in windowStart until windowEnd) {
                sum += signal[j]
                count++
            }
            val baseline = sum / count
            // Each output is the sample minus its local mean, which centres the pulse around zero
            // before scaling.
            result[i] = signal[i] - baseline
        }
        
        return result
    }
    
    /**
     * 插值扩展数据到目标大小
     * 使用线性插值
     */
    private fun interpolate(signal: FloatArray, targetSize: Int): FloatArray {
        if (signal.isEmpty()) return FloatArray(targetSize)
        if (signal.size == targetSize) return signal
        
        val result = FloatArray(targetSize)
        // Maps the first output to the first input and the last to the last; for 150→224, i=223
        // gives srcPos 149.
        val scale = (signal.size - 1).toFloat() / (targetSize - 1).toFloat()
        
        for (i in 0 until targetSize) {
            val srcPos = i * scale
            val srcIdx = srcPos.toInt()
            // Handles the final point, and any float rounding at the end, so that srcIdx+1 never
            // leaves the array.
            if (srcIdx >= signal.size - 1) {
                result[i] = signal[signal.size - 1]
            } else {
                // Example: i=1 gives srcPos ≈ 0.668, so the result is 0.332·s[0] + 0.668·s[1].
                val frac = srcPos - srcIdx
                result[i] = signal[srcIdx] * (1 - frac) + signal[srcIdx + 1] * frac
            }
        }
        
        return result
    }
    
    /**
     * 归一化信号到 [0, 1]
     */
    private fun normalize(signal: FloatArray): FloatArray {
        if (signal.isEmpty()) return signal
        var minVal = Float.MAX_VALUE
        var maxVal = -Float.MAX_VALUE
        for (v in signal) {
            minVal = minOf(minVal, v)
            maxVal = maxOf(maxVal, v)
        }
        // The small epsilon prevents division by zero, so a constant signal maps to all zeros. It
        // also means the maximum lands just below 1.
        val range = maxVal - minVal + 1e-6f
        return FloatArray(signal.size) { (signal[it] - minVal) / range }
    }
    
    /**
     * 将 224 点信号转为 224×224 图像：第 row 行全部填充 signal[row]
     */
    private fun convertToImage(signal: FloatArray): FloatArray {
        // Row-major layout: pixel (row, col) is at row*224+col. The signal must have at least 224
        // entries, or signal[row] throws.
        val result = FloatArray(TARGET_SIZE * TARGET_SIZE)

        for (row in 0 until TARGET_SIZE) {
            val value = signal[row]
            for (col in 0 until TARGET_SIZE) {
                result[row * TARGET_SIZE + col] = value
            }
        }

        return result
    }
    
    /**
     * 从数据包中提取PPG信号（green值）
     * 
     * @param waveDataList 每个包的原始波形数据字符串
     * @return green值列表，按包顺序展开
     */
    fun extractGreenChannel(waveDataList: List<String>): FloatArray {
        // Packets are concatenated in list order; a packet that parses to nothing adds no values.
        val greenValues = mutableListOf<Float>()
        
        for (pkt in waveDataList) {
            val values = parseWaveData(pkt)
            greenValues.addAll(values)
        }
        if (greenValues.isNotEmpty()) {
            Log.d(TAG, "extractGreenChannel: ${waveDataList.size}包 → ${greenValues.size}个green值 范围[${greenValues.minOrNull()?.let{"%.0f".format(it)}}, ${greenValues.maxOrNull()?.let{"%.0f".format(it)}}]")
        }
        return greenValues.toFloatArray()
    }

    private fun parseWaveData(waveData: String): List<Float> {
        val values = mutableListOf<Float>()
        try {
            // 含 "green:" 时用正则提取 green 值
            if (waveData.contains("green:")) {
                // Accepts only an optional minus sign and digits, so "green:12.5" yields 12.
                val regex = Regex("green:(-?\\d+)")
                regex.findAll(waveData).forEach { match ->
                    match.groupValues[1].toFloatOrNull()?.let { values.add(it) }
                }
                if (values.isEmpty()) {
                    Log.w(TAG, "parseWaveData: green:格式未匹配到任何值 raw=${waveData.take(80)}")
                }
            } else if (waveData.contains(",")) {
                // 兼容纯数字逗号分隔格式（如 "12345,67890,11122"）
                waveData.split(",").forEach { s ->
                    s.trim().toFloatOrNull()?.let { values.add(it) }
                }
            } else {
                // 单值
                waveData.trim().toFloatOrNull()?.let { values.add(it) }
            }
        } catch (e: Exception) {
            // 解析失败
        }
        return values
    }
    
    /**
     * 为测试目的生成模拟信号
     */
    fun generateMockPPGSignal(
        length: Int = 500,
        baseValue: Float = 15000000f,
        amplitude: Float = 500000f
    ): FloatArray {
        val signal = FloatArray(length)
        val random = Random()
        
        for (i in 0 until length) {
            // 正弦波 + 噪声
            val angle = (i.toFloat() / length) * 8 * Math.PI
            val cardiacWave = sin(angle).toFloat() * amplitude
            
            // 添加噪声
            val noise = (random.nextFloat() - 0.5f) * amplitude * 0.1f
            
            signal[i] = cardiacWave + baseValue + noise
        }
        
        return signal
    }
    
    /**
     * 预处理结果
     */
    data class PreprocessResult(
        val processedData: FloatArray,      // 224×224的图像数据
        val qualityCheck: QualityCheckResult
    )
    
    /**
     * 质量检测结果
     */
    data class QualityCheckResult(
        val isValid: Boolean,
        val errorMessage: String?,
        val maxDiff: Float,   // 相邻点最大差值
        val std: Float        // 标准差（信号幅度）
    )
}
