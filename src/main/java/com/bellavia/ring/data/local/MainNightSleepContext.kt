package com.bellavia.ring.data.local

/** 「主夜」睡眠上下文。 */
internal data class MainNightSleepContext(
    val coreStart: Long,
    val coreEnd: Long,
    val broadStart: Long,
    val broadEnd: Long,
    val sleepSessions: List<Pair<Long, Long>>
)
