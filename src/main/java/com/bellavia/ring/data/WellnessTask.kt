package com.bellavia.ring.data

/**
 * 今日养生任务数据类
 */
data class WellnessTask(
    val id: String,
    val title: String,
    val description: String,
    val tag: String,
    val moonPoints: Int,
    val buttonLabel: String
)
