package com.bellavia.ring.data.local

/**
 * 睡眠窗口 + 起床判定元数据。
 * sleepOnsetMs / wakeUpMs：入睡与起床锚点。
 * wakeTransitionsAfterSleep：入睡后的跳变条数。
 */
data class SleepMorningWindowMeta(
    val windowStartMs: Long,
    val windowEndMs: Long,
    val sleepOnsetMs: Long? = null,
    val wakeUpMs: Long? = null,
    val wakeTransitionsAfterSleep: Int = 0
)
