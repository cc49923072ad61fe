/*
 * Turns organ classifier confidences into 0–100 scores and display text. Raw confidences pass
 * through normalizeToConfidence first. Wellness scores invert the confidence for abnormal
 * diagnoses, while label scores keep it as is. buildScoresMapForDiagnosis maps each organ name to
 * its classifier and class list, then picks the probability at that diagnosis label's index.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.ml.OrganClassification
import com.bellavia.ring.ml.OrganScoreResult
import kotlin.math.roundToInt

object OrganRadarScore {
    fun isNormalDiagnosis(diag: String): Boolean =
        diag.contains("正常") || diag.contains("平和")

    /**
     * 将分类器概率统一到 [0,1]。
     * 兼容历史数据里误存成 0–100 的情况。
     */
    fun normalizeToConfidence(raw: Float): Float = when {
        // Values up to 1.05 count as probabilities, clamped so that 1.03 gives 1.0. Larger values
        // count as percentages, so 87 gives 0.87.
        raw <= 0f -> 0f
        raw <= 1.05f -> raw.coerceIn(0f, 1f)
        else -> (raw / 100f).coerceIn(0f, 1f)
    }

    /** 0–100 雷达刻度：越高说明越偏向 wellness / normal */
    fun toWellnessScore100(confidenceRaw: Float, diagnosis: String): Float {
        val conf = normalizeToConfidence(confidenceRaw)
        // Normal and empty diagnoses keep the confidence as the score. Any other label inverts it,
        // so 0.8 on an abnormal label scores 20.
        val pct = if (diagnosis.isNotEmpty() && isNormalDiagnosis(diagnosis)) {
            conf * 100f
        } else if (diagnosis.isEmpty()) {
            conf * 100f
        } else {
            (1f - conf) * 100f
        }
        return pct.coerceIn(0f, 100f)
    }

    /** 0–100 水平条长度：与模型对该脏腑标签的置信一致 */
    fun toLabelScore100(confidenceRaw: Float): Float =
        (normalizeToConfidence(confidenceRaw) * 100f).coerceIn(0f, 100f)

    /** 展示用：无分数时显示 -- */
    fun formatScoreDisplay(score100: Float?): String {
        if (score100 == null) return "--"
        return formatLabelScoreDisplay(score100)
    }

    /** 接近满分时显示 100；99 以上保留一位小数，其余取整 */
    fun formatLabelScoreDisplay(score100: Float): String {
        val s = score100.coerceIn(0f, 100f)
        // Returns early so that 99.95 through 100 never reach the one-decimal rounding below.
        if (s >= 99.95f) return "100"
        if (s >= 99f) {
            // Rounds to tenths and drops a zero tenth: 99.42 gives 994, shown as "99.4", and 99.0
            // gives "99".
            val x = (s * 10f).roundToInt()
            val i = x / 10
            val frac = x % 10
            return if (frac == 0) i.toString() else "$i.$frac"
        }
        return s.roundToInt().toString()
    }

    /** 等同于 toWellnessScore100 */
    fun toDisplayScore100(confidenceRaw: Float, diagnosis: String): Float =
        toWellnessScore100(confidenceRaw, diagnosis)

    fun buildScoresMapForDiagnosis(organ: OrganScoreResult, diagMap: Map<String, String>): Map<String, Float> = buildMap {
        for ((name, diagnosis) in diagMap) {
            // Names outside the five organs are skipped, so the result may have fewer entries than
            // diagMap.
            val (cls, classes) = classificationAndClasses(organ, name) ?: continue
            val p = probForDiagnosis(cls, classes, diagnosis)
            put(name, p)
        }
    }

    private fun classificationAndClasses(organ: OrganScoreResult, name: String): Pair<OrganClassification, Array<String>>? = when (name) {
        "心" -> organ.xin to OrganScoreResult.XIN_CLASSES
        "肝" -> organ.gan to OrganScoreResult.GAN_CLASSES
        "肺" -> organ.fei to OrganScoreResult.FEI_CLASSES
        "肾" -> organ.shen to OrganScoreResult.SHEN_CLASSES
        "脾" -> organ.pi to OrganScoreResult.PI_CLASSES
        else -> null
    }

    private fun probForDiagnosis(cls: OrganClassification, classNames: Array<String>, diagnosis: String): Float {
        val idx = classNames.indexOf(diagnosis)
        // An unknown diagnosis gives index -1 and falls back to the overall confidence. The
        // returned value is not normalized.
        return if (idx in cls.probabilities.indices) cls.probabilities[idx] else cls.confidence
    }
}
