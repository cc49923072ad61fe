/*
 * Room table of health samples, one row per timestamp and device. The metric columns are nullable
 * so that partial readings can be merged. Derived getters format values for display, and a day
 * helper fills the date column.
 */
package com.bellavia.ring.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 实时健康数据数据模型
 */
@Entity(tableName = "daily_health_data")
data class DailyHealthDataEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,          // 数据时间戳
    val date: Long,               // 日期 (当天0点时间戳)
    val deviceMacAddress: String,
    val heartRate: Int? = null,          // 心率 bpm
    val hrv: Int? = null,               // HRV
    val stressIndex: Int? = null,        // 动态压力指数
    val temperature: Int? = null,        // 温度 int(实际摄氏度×100，如3677=36.77°C)
    val bloodOxygen: Int? = null,        // 血氧 %
    val steps: Int? = null,              // 步数
    val sleepType: Int? = null,          // 睡眠类型: 1=醒来,2=浅睡,3=深睡,4=快速眼动
    val uploadedAt: Long? = null  // 上传服务器时间，null表示未上传
) {
    /**
     * The temperature is stored in hundredths of a degree, so 3677 becomes 36.77f.
     * temperatureDisplay rounds this to "36.8°C".
     */
    val temperatureCelsius: Float?
        get() = temperature?.let { it / 100f }

    val temperatureDisplay: String?
        get() = temperatureCelsius?.let { "%.1f°C".format(it) }

    val sleepTypeDisplay: String?
        get() = when (sleepType) {
            1 -> "清醒"
            2 -> "浅睡"
            3 -> "深睡"
            4 -> "快速眼动"
            else -> null
        }

    companion object {
        /**
         * Truncates the time to midnight in the JVM default time zone, so 14:30 on any day maps to
         * 00:00 of that same day.
         */
        fun dayBoundaryMs(timestamp: Long): Long {
            val cal = java.util.Calendar.getInstance()
            cal.timeInMillis = timestamp
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
            cal.set(java.util.Calendar.MINUTE, 0)
            cal.set(java.util.Calendar.SECOND, 0)
            cal.set(java.util.Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
    }
}
