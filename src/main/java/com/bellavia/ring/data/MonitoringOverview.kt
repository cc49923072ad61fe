package com.bellavia.ring.data

/**
 * 6 大指标摘要，缺省为 "--"
 */
data class MonitoringOverview(
    val hrv: String = "--",           // HRV 摘要
    val temperature: String = "--",   // 体温摘要
    val heartRate: String = "--",     // 心率摘要
    val sleep: String = "--",         // 睡眠摘要
    val stress: String = "--",        // 压力摘要
    val bloodOxygen: String = "--"    // 血氧摘要
)
