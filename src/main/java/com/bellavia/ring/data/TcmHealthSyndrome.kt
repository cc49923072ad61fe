/*
 * Maps a few traditional syndrome names onto standard database names through a fixed table, and
 * passes any other name through trimmed.
 */
package com.bellavia.ring.data

/**
 * 五脏证型名称统一：传统名映射为数据库标准名。
 */
object TcmHealthSyndrome {

    private val TO_DB = mapOf(
        "肝气郁滞" to "肝气郁结",
        "脾虚湿困" to "寒湿困脾",
        "肺热壅盛" to "热邪壅肺",
        "心气血两虚" to "心血虚",
        "肝肾阴虚" to "肝阴虚"
    )

    fun resolveDbKey(name: String): String =
        TO_DB[name.trim()] ?: name.trim()

    /**
     * Names that resolve to the same key collapse into one entry, e.g. ["肝气郁滞", "肝气郁结"] gives
     * "肝气郁结".
     */
    fun requestKey(syndromes: List<String>): String =
        syndromes.map { resolveDbKey(it) }.distinct().joinToString(",")
}
