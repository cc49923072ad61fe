/*
 * Turns five organ classifications into one health score from 0 to 100 and a five-step level.
 * Within each organ, a syndrome counts only when its probability reaches 0.3, and it adds its
 * weight times that probability, capped at 1. The five organ abnormalities are combined with equal
 * 0.2 weights, and the score is 100 × (1 − total). The object is stateless apart from its constant
 * tables, so calls can come in any order.
 */
package com.bellavia.ring.ml

import android.util.Log

/**
 * 健康评分计算器
 *
 * 根据各脏器推理结果的概率分布，计算健康评分（0-100）
 * 评分越高表示越健康，异常概率越高评分越低
 *
 * 计算逻辑：
 * 1. 每个脏器的异常程度 = 概率达到阈值的各证型的 概率 × 证型权重 之和（限制在 0-1）
 * 2. 综合异常程度 = 各脏器异常程度的加权和
 * 3. 健康评分 = 100 × (1 - 综合异常程度)（限制在 0-100）
 */
object HealthScoreCalculator {

    private const val TAG = "HealthScoreCalc"

    // 异常/非正常证型判断阈值（概率 ≥ 0.3 认为存在该证型）
    private const val ABNORMAL_THRESHOLD = 0.3f

    // 脏器权重（用于综合评分）
    private const val WEIGHT_XIN = 0.2f   // 心：0.2
    /**
     * The five organ weights sum to 1.0, so each organ can take at most 20 points off the score.
     */
    private const val WEIGHT_GAN = 0.2f   // 肝：0.2
    private const val WEIGHT_PI = 0.2f    // 脾：0.2
    private const val WEIGHT_FEI = 0.2f   // 肺：0.2
    private const val WEIGHT_SHEN = 0.2f  // 肾：0.2

    // 心脏异常证型权重
    private val XIN_SYNDROME_WEIGHTS = mapOf(
        0 to 0.082966f,
        1 to 0.139869f,
        2 to 0.161091f,
        3 to 0.211906f,
        4 to 0.179761f,
        5 to 0.224407f
    )

    // 肝脏异常证型权重
    private val GAN_SYNDROME_WEIGHTS = mapOf(
        0 to 0.0f,
        1 to 0.142857f,
        2 to 0.571429f,
        3 to 0.285714f
    )

    // 脾脏异常证型权重
    private val PI_SYNDROME_WEIGHTS = mapOf(
        0 to 0.222222f,
        1 to 0.222222f,
        2 to 0.222222f,
        3 to 0.0f,
        4 to 0.111111f,
        5 to 0.222222f
    )

    // 肺脏异常证型权重
    private val FEI_SYNDROME_WEIGHTS = mapOf(
        0 to 0.461538f,
        1 to 0.307692f,
        2 to 0.0f,
        3 to 0.076923f,
        4 to 0.153846f
    )

    // 肾脏异常证型权重
    private val SHEN_SYNDROME_WEIGHTS = mapOf(
        0 to 0.6f,
        1 to 0.0f,
        2 to 0.4f
    )

    /**
     * 计算综合健康评分
     *
     * @param organScores 器官推理结果
     * @return 健康评分（0-100，越高越健康）
     */
    fun calculateHealthScore(organScores: OrganScoreResult): Float {
        // 计算各脏器异常程度（0-1，越高越异常）
        val xinAbnormality = calculateOrganAbnormality(organScores.xin.probabilities, XIN_SYNDROME_WEIGHTS)
        // Each probability array is matched with the weight map for its own organ, and map keys
        // are indexes into that array; each map's weights sum to about 1.
        val ganAbnormality = calculateOrganAbnormality(organScores.gan.probabilities, GAN_SYNDROME_WEIGHTS)
        val piAbnormality = calculateOrganAbnormality(organScores.pi.probabilities, PI_SYNDROME_WEIGHTS)
        val feiAbnormality = calculateOrganAbnormality(organScores.fei.probabilities, FEI_SYNDROME_WEIGHTS)
        val shenAbnormality = calculateOrganAbnormality(organScores.shen.probabilities, SHEN_SYNDROME_WEIGHTS)

        // 综合异常程度（加权和）
        val totalAbnormality = xinAbnormality * WEIGHT_XIN +
                ganAbnormality * WEIGHT_GAN +
                piAbnormality * WEIGHT_PI +
                feiAbnormality * WEIGHT_FEI +
                shenAbnormality * WEIGHT_SHEN

        // 健康评分 = 100 × (1 - 异常程度)
        val healthScore = 100f * (1f - totalAbnormality)

        // When every organ abnormality is in 0–1, the total stays in 0–1 and this clamp changes
        // nothing; it guards against other inputs. For example, heart index 5 at 0.8 with no other
        // syndrome at threshold gives 0.224407 × 0.8 ≈ 0.180, a total of 0.036 and a score of
        // 96.4.
        val result = healthScore.coerceIn(0f, 100f)
        Log.d(TAG, "健康评分: 心=${String.format("%.3f", xinAbnormality)} " +
                "肝=${String.format("%.3f", ganAbnormality)} " +
                "脾=${String.format("%.3f", piAbnormality)} " +
                "肺=${String.format("%.3f", feiAbnormality)} " +
                "肾=${String.format("%.3f", shenAbnormality)} " +
                "totalAbnorm=${String.format("%.3f", totalAbnormality)} " +
                "score=${String.format("%.1f", result)} (${getHealthLevel(result).label})")

        return result
    }

    /**
     * 计算单个脏器的异常程度
     *
     * @param probabilities 该脏器各证型概率数组
     * @param syndromeWeights 证型权重映射
     * @return 异常程度（0-1）
     */
    private fun calculateOrganAbnormality(
        probabilities: FloatArray,
        syndromeWeights: Map<Int, Float>
    ): Float {
        var abnormalityScore = 0f

        // 遍历所有证型
        for ((index, weight) in syndromeWeights) {
            // Map indexes past the end of the array are skipped, so a shorter or empty array
            // simply adds less, down to 0.
            if (index < probabilities.size) {
                val prob = probabilities[index]
                // 如果该证型概率达到阈值，认为该证型存在
                if (prob >= ABNORMAL_THRESHOLD && weight > 0) {
                    abnormalityScore += weight * prob
                }
            }
        }

        // The clamp matters only if probabilities push the sum above 1; with weights summing to
        // about 1 and probabilities ≤ 1 it stays within range.
        return abnormalityScore.coerceIn(0f, 1f)
    }

    /**
     * 获取健康等级
     *
     * @param score 健康评分
     * @return 健康等级描述
     */
    fun getHealthLevel(score: Float): HealthLevel {
        // Boundaries are inclusive, so 90 is EXCELLENT and 89.9 is GOOD. Anything under 60,
        // including NaN, falls through to WARNING.
        return when {
            score >= 90 -> HealthLevel.EXCELLENT  // 优
            score >= 80 -> HealthLevel.GOOD       // 良
            score >= 70 -> HealthLevel.MEDIUM     // 中
            score >= 60 -> HealthLevel.POOR       // 差
            else -> HealthLevel.WARNING            // 警示
        }
    }

    /**
     * 健康等级枚举
     */
    enum class HealthLevel(val minScore: Int, val label: String) {
        /**
         * getHealthLevel does not read minScore, so the numbers here and its thresholds must be
         * changed together.
         */
        EXCELLENT(90, "优"),
        GOOD(80, "良"),
        MEDIUM(70, "中"),
        POOR(60, "差"),
        WARNING(0, "警示")
    }
}
