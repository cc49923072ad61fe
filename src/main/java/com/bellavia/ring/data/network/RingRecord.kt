package com.bellavia.ring.data.network

/**
 * 戒指数据记录
 */
data class RingRecord(
    val timestamp: String,
    val heartRate: Int? = null,
    val spo2: Float? = null,
    val hrv: Float? = null,
    val skinTemp: Float? = null,
    val steps: Int? = null,
    val sleepStage: String? = null,
    val rawPpg: List<Int>? = null,    // 可选：原始PPG采样
    val sampleRate: Int = 25,
)
