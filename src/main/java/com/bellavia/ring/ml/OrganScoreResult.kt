/*
 * Holds one classification for each of the five organs and flattens them into maps keyed by a
 * single organ character, one map giving class names and the other confidences, with the label
 * list for each organ kept in the companion.
 */
package com.bellavia.ring.ml

data class OrganScoreResult(
    val xin: OrganClassification,
    val gan: OrganClassification,
    val pi: OrganClassification,
    val fei: OrganClassification,
    val shen: OrganClassification
) {
    /**
     * 只包含每个器官最可能的诊断结果
     */
    fun getDiagnosisMap(): Map<String, String> {
        // Both maps use the same five keys, and mapOf keeps insertion order, so iterating them
        // gives matching entries.
        return mapOf(
            "心" to xin.className,
            "肝" to gan.className,
            "脾" to pi.className,
            "肺" to fei.className,
            "肾" to shen.className
        )
    }

    /**
     * 包含所有器官的置信度
     */
    fun getScoresMap(): Map<String, Float> {
        return mapOf(
            "心" to xin.confidence,
            "肝" to gan.confidence,
            "脾" to pi.confidence,
            "肺" to fei.confidence,
            "肾" to shen.confidence
        )
    }

    companion object {
        /**
         * The label arrays have six, four, six, five and three entries respectively.
         */
        val XIN_CLASSES = arrayOf("心气虚", "心气血两虚", "心火亢盛", "心血虚", "心阳虚", "心阴虚")
        val GAN_CLASSES = arrayOf("肝正常", "肝气郁结", "肝肾阴虚", "肝血虚")
        val PI_CLASSES = arrayOf("中气下陷", "寒湿困脾", "湿热蕴脾", "脾正常", "脾气虚", "脾阳虚")
        val FEI_CLASSES = arrayOf("燥邪犯肺", "痰湿蕴肺", "肺正常", "肺气虚", "风寒束肺")
        val SHEN_CLASSES = arrayOf("肾不纳气", "肾正常", "肾阳虚")
    }
}
