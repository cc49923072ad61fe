/*
 * Runs a multi-head TFLite classifier on a PPG signal and turns each head's raw output into a
 * labelled class with softmax probabilities. initialize must be called first: it memory-maps the
 * model from assets, builds the interpreter, and works out which output tensor index belongs to
 * which of the five organ heads, keeping both in shared fields. inference then preprocesses the
 * signal with PPGPreprocessor and packs it into a native-order float buffer. It runs the model
 * with one direct output buffer per mapped head and decodes each head by softmax and argmax. If
 * initialize failed or close was called, inference throws IllegalStateException instead of
 * returning a result.
 */
package com.bellavia.ring.ml

import android.content.Context
import android.util.Log
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.exp

/**
 * TFLite模型推理引擎
 * 使用 ResNet101 多头模型进行中医五脏辨证
 *
 * 模型信息:
 * - 输入: 224×224 个 float 的预处理后PPG数据
 * - 输出: 5个分类头 (xin=6, gan=4, pi=6, fei=5, shen=3)
 */
class TFLiteInference(private val context: Context) {

    companion object {
        private const val TAG = "TFLiteInference"

        // 模型文件
        private const val ORGAN_MODEL_FILE = "organ_resnet101_multihead.tflite"

        // 输入尺寸
        private const val INPUT_SIZE = 224

        // 各器官分类数
        private const val XIN_CLASSES = 6
        private const val GAN_CLASSES = 4
        private const val PI_CLASSES = 6
        private const val FEI_CLASSES = 5
        private const val SHEN_CLASSES = 3

        // 期望的输出形状（用于自动匹配）
        private val EXPECTED_OUTPUT_SHAPES = mapOf(
            "xin" to XIN_CLASSES,
            "gan" to GAN_CLASSES,
            "pi" to PI_CLASSES,
            "fei" to FEI_CLASSES,
            "shen" to SHEN_CLASSES
        )
    }

    /**
     * Null until initialize succeeds and again after close; inferOrganScores checks it before
     * every run.
     */
    private var organInterpreter: Interpreter? = null

    // 输出张量顺序映射（运行时动态检测）
    private var outputMapping: Map<Int, String>? = null  // 张量索引 -> 器官名称

    /**
     * 初始化模型
     */
    fun initialize() {
        // Any failure while loading or building the interpreter is caught and only logged, so the
        // caller learns of it only when inference later throws.
        try {
            Log.d(TAG, "加载TFLite模型...")

            // 加载五脏评分模型
            val organModelBuffer = loadModelFile(ORGAN_MODEL_FILE)
            organInterpreter = Interpreter(organModelBuffer, Interpreter.Options().apply {
                setNumThreads(4)
            })
            Log.d(TAG, "✓ 五脏评分模型加载成功")

            // 动态检测输出张量映射
            detectOutputMapping()

        } catch (e: Exception) {
            Log.w(TAG, "模型加载失败: ${e.message}")
            organInterpreter = null
        }
    }

    /**
     * 自动检测输出张量与各器官的映射关系
     * 通过输出形状自动识别：shape[1]=6 -> xin, shape[1]=4 -> gan, 等
     */
    private fun detectOutputMapping() {
        // Without an interpreter the mapping also stays null, which makes inferOrganScores refuse
        // to run.
        val interpreter = organInterpreter ?: return

        try {
            val tensorCount = interpreter.outputTensorCount
            val mapping = mutableMapOf<Int, String>()
            val usedOrgans = mutableSetOf<String>()

            // 首先尝试按类别数精确匹配
            for (i in 0 until tensorCount) {
                val tensor = interpreter.getOutputTensor(i)
                val shape = tensor.shape()
                // Takes the second dimension of a [batch, classes] tensor, so shape [1, 5] gives 5
                // classes; a one-dimensional shape falls back to its only length.
                val numClasses = if (shape.size >= 2) shape[1] else shape[0]

                // 根据类别数匹配器官
                for ((organ, expectedClasses) in EXPECTED_OUTPUT_SHAPES) {
                    // Each organ is claimed at most once, in the map's insertion order. Because
                    // xin and pi both expect 6 classes, the first 6-wide tensor becomes xin and
                    // the second becomes pi, so their order inside the model still decides which
                    // is which.
                    if (numClasses == expectedClasses && organ !in usedOrgans) {
                        mapping[i] = organ
                        usedOrgans.add(organ)
                        break
                    }
                }
            }

            // 如果自动匹配失败，使用默认顺序
            if (mapping.size != 5) {
                // If any organ went unmatched, for example a head of width 7 or only four heads,
                // the partial match is discarded and indices 0 to 4 are assigned in fixed order
                // without checking shapes.
                val defaultOrder = listOf("xin", "gan", "pi", "fei", "shen")
                mapping.clear()
                for (i in 0 until 5) {
                    mapping[i] = defaultOrder[i]
                }
            }

            // Assigned only once matching is finished, so inferOrganScores never sees a half-built
            // map.
            outputMapping = mapping
            Log.d(TAG, "输出映射: $mapping")

        } catch (e: Exception) {
            Log.e(TAG, "输出映射检测失败: ${e.message}")
            // 使用默认映射
            outputMapping = mapOf(
                0 to "xin",
                1 to "gan",
                2 to "pi",
                3 to "fei",
                4 to "shen"
            )
        }
    }

    /**
     * 执行推理（PPG信号）
     */
    fun inference(ppgSignal: FloatArray): InferenceResult {
        // Timing starts before preprocessing, so inferenceTimeMs covers preprocessing, buffer
        // packing and the model run, but not the result logging after it.
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "inference: 开始推理 ppgSignal.size=${ppgSignal.size}")

        // 预处理
        val preprocessResult = PPGPreprocessor.preprocess(ppgSignal)

        Log.d(TAG, "inference: 预处理完成 耗时${System.currentTimeMillis() - startTime}ms")

        // 执行模型推理
        val organResult = inferOrganScores(createInputBuffer(preprocessResult.processedData))

        val inferenceTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "inference: 推理完成 总耗时${inferenceTime}ms")

        // 输出五脏推理结果
        logOrganScores(organResult)

        // The quality figures are passed through from the preprocessing check; nothing in this
        // method rejects a signal because of them.
        return InferenceResult(
            organScores = organResult,
            inferenceTimeMs = inferenceTime,
            ppgQuality = PPGQualityInfo(
                maxDiff = preprocessResult.qualityCheck.maxDiff,
                std = preprocessResult.qualityCheck.std
            )
        )
    }

    /**
     * 输出五脏推理结果到日志
     */
    private fun logOrganScores(r: OrganScoreResult) {
        Log.d(TAG, "\u2500\u2500\u2500 \u4e94\u810f\u63a8\u7406\u7ed3\u679c \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        Log.d(TAG, "心: ${r.xin.className}  conf=${"%.3f".format(r.xin.confidence)}  probs=${formatProbabilities(r.xin.probabilities)}")
        Log.d(TAG, "肝: ${r.gan.className}  conf=${"%.3f".format(r.gan.confidence)}  probs=${formatProbabilities(r.gan.probabilities)}")
        Log.d(TAG, "脾: ${r.pi.className}   conf=${"%.3f".format(r.pi.confidence)}   probs=${formatProbabilities(r.pi.probabilities)}")
        Log.d(TAG, "肺: ${r.fei.className}  conf=${"%.3f".format(r.fei.confidence)}  probs=${formatProbabilities(r.fei.probabilities)}")
        Log.d(TAG, "肾: ${r.shen.className} conf=${"%.3f".format(r.shen.confidence)} probs=${formatProbabilities(r.shen.probabilities)}")
        Log.d(TAG, "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
    }

    /**
     * 格式化概率数组
     */
    private fun formatProbabilities(probs: FloatArray): String {
        // For example, [0.1, 0.9] becomes "[0]0.100 [1]0.900".
        return probs.mapIndexed { i, v -> "[$i]${"%.3f".format(v)}" }.joinToString(" ")
    }

    /**
     * 运行器官模型推理（使用动态输出映射）
     */
    private fun inferOrganScores(inputBuffer: ByteBuffer): OrganScoreResult {
        val interpreter = organInterpreter
        val mapping = outputMapping

        // Throws instead of returning a default result, so callers must handle the exception after
        // a failed initialize or after close.
        if (interpreter == null || mapping == null) {
            Log.w(TAG, "模型未初始化")
            throw IllegalStateException("模型未初始化")
        }

        return try {
            // 准备输出
            val outputs = mutableMapOf<Int, Any>()
            for ((index, organ) in mapping) {
                // Every name in the mapping is one of the five keys of EXPECTED_OUTPUT_SHAPES, so
                // the lookup here always finds a size.
                val expectedSize = EXPECTED_OUTPUT_SHAPES[organ] ?: 1
                // Each class is one float32 of 4 bytes, e.g. gan is 4 × 4 = 16 bytes. The model's
                // output size must match exactly, or the run throws and the error reaches the
                // caller.
                val buffer = ByteBuffer.allocateDirect(expectedSize * 4)
                buffer.order(ByteOrder.nativeOrder())
                outputs[index] = buffer
            }

            // 执行推理
            Log.d(TAG, "runForMultipleInputsOutputs 开始 输入buffer.limit=${inputBuffer.limit()}")
            val startTime = System.currentTimeMillis()
            // The interpreter writes each head's scores into the buffer stored under that head's
            // output tensor index.
            interpreter.runForMultipleInputsOutputs(arrayOf(inputBuffer), outputs)
            Log.d(TAG, "runForMultipleInputsOutputs 完成 耗时${System.currentTimeMillis() - startTime}ms")

            // 解析输出
            val resultMap = mutableMapOf<String, OrganClassification>()
            for ((index, organ) in mapping) {
                val buffer = outputs[index] as ByteBuffer
                // This assertion holds because both the matched and the default mappings use only
                // the five known organ names.
                val numClasses = EXPECTED_OUTPUT_SHAPES[organ]!!
                val labels = when (organ) {
                    "xin" -> OrganScoreResult.XIN_CLASSES
                    "gan" -> OrganScoreResult.GAN_CLASSES
                    "pi" -> OrganScoreResult.PI_CLASSES
                    "fei" -> OrganScoreResult.FEI_CLASSES
                    "shen" -> OrganScoreResult.SHEN_CLASSES
                    else -> arrayOf("未知")
                }
                // The label arrays come from OrganScoreResult; parseClassification still works
                // when a label array is shorter than numClasses.
                resultMap[organ] = parseClassification(buffer, numClasses, labels)
            }

            // The matched mapping is kept only when it holds all five distinct organs, and the
            // default always does, so each of these lookups succeeds.
            OrganScoreResult(
                xin = resultMap["xin"]!!,
                gan = resultMap["gan"]!!,
                pi = resultMap["pi"]!!,
                fei = resultMap["fei"]!!,
                shen = resultMap["shen"]!!
            )

        } catch (e: Exception) {
            // The error is logged and rethrown unchanged.
            Log.e(TAG, "推理出错: ${e.message}")
            throw e
        }
    }

    /**
     * 解析分类输出
     */
    private fun parseClassification(buffer: ByteBuffer, numClasses: Int, classNames: Array<String>): OrganClassification {
        // Resets the position to 0 so reading starts at the first float, wherever the interpreter
        // left the position.
        buffer.rewind()
        // Floats are read in the native byte order set when the buffer was allocated.
        val logits = FloatArray(numClasses) { buffer.float }

        // 打印原始 logits
        Log.d(TAG, "  logits[${classNames.firstOrNull()?.take(1) ?: "?"}] = ${logits.mapIndexed { i, v -> "[$i]${"%.3f".format(v)}" }.joinToString(" ")}")

        // Softmax
        val probs = softmax(logits)

        // 找最大概率类别
        var maxIdx = 0
        // Only a strictly greater probability replaces the current best, so ties go to the lowest
        // index.
        var maxProb = probs[0]
        for (i in 1 until numClasses) {
            if (probs[i] > maxProb) {
                maxProb = probs[i]
                maxIdx = i
            }
        }

        return OrganClassification(
            predictedClass = maxIdx,
            className = if (maxIdx < classNames.size) classNames[maxIdx] else "未知_$maxIdx",
            probabilities = probs,
            confidence = maxProb
        )
    }

    /**
     * Softmax函数
     */
    private fun softmax(logits: FloatArray): FloatArray {
        // Subtracting the largest logit keeps exp from overflowing. For example, [1000, 1001]
        // becomes [-1, 0], which gives exp values of about 0.368 and 1.0 and probabilities of
        // about 0.269 and 0.731. An empty array uses 0 and returns an empty result.
        val maxLogit = logits.maxOrNull() ?: 0f
        val expLogits = logits.map { exp((it - maxLogit).toDouble()).toFloat() }
        val sum = expLogits.sum()
        return FloatArray(logits.size) { expLogits[it] / sum }
    }

    /**
     * 创建输入Buffer
     */
    private fun createInputBuffer(data: FloatArray): ByteBuffer {
        // The capacity is fixed at 224 × 224 floats, or 200,704 bytes. More than 50,176 values
        // makes putFloat throw; fewer values leave the rest of the buffer zero.
        val buffer = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 4)
        buffer.order(ByteOrder.nativeOrder())
        data.forEach { buffer.putFloat(it) }
        // Rewinding lets the interpreter read from position 0. The limit stays at full capacity,
        // so the whole buffer is passed even when the data is shorter.
        buffer.rewind()
        return buffer
    }

    /**
     * 加载模型文件
     */
    private fun loadModelFile(fileName: String): MappedByteBuffer {
        // openFd works only for assets stored uncompressed in the package.
        val fileDescriptor = context.assets.openFd(fileName)
        fileDescriptor.use {
            FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
                val fileChannel = inputStream.channel
                // A mapped buffer stays valid after its channel and descriptor are closed, so it
                // can still back the interpreter after both use blocks exit.
                return fileChannel.map(
                    FileChannel.MapMode.READ_ONLY,
                    fileDescriptor.startOffset,
                    fileDescriptor.declaredLength
                )
            }
        }
    }

    /**
     * 释放资源
     */
    fun close() {
        // Later calls to inference after close throw, because the interpreter is set to null.
        organInterpreter?.close()
        organInterpreter = null
        Log.d(TAG, "模型资源已释放")
    }
}
