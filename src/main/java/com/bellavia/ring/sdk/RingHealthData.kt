/*
 * Carries one ring health reading, with each value nullable when not measured, and derives display
 * strings that show a dash for any missing value.
 */
package com.bellavia.ring.sdk

data class RingHealthData(
    val heartRate: Int? = null,
    val hrv: Int? = null,
    val stressIndex: Int? = null,
    /** 原始体温，如 3266 表示 32.66°C（百分之一度单位） */
    val temperatureRaw: Int? = null,
    val bloodOxygen: Int? = null,
    /** 步数 */
    val stepCount: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
) {
    val temperatureCelsius: Float? get() = temperatureRaw?.let { it / 100f }

    val temperatureDisplay: String
        get() = temperatureCelsius?.let { "%.2f°C".format(it) } ?: "—"

    val heartRateDisplay: String
        get() = heartRate?.toString() ?: "—"

    val bloodOxygenDisplay: String
        get() = bloodOxygen?.let { "$it%" } ?: "—"

    /**
     * The %,d format uses the default locale's digit grouping, so 12345 may show as "12,345 步".
     */
    val stepCountDisplay: String
        get() = stepCount?.let { "%,d 步".format(it) } ?: "—"

    val stressLabel: String
        get() = when {
            stressIndex == null -> "—"
            stressIndex < 30 -> "低压"
            stressIndex < 60 -> "适中"
            else -> "偏高"
        }
}
