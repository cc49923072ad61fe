/*
 * Holds the ring's connection, battery and error state, and formats a battery level as a menu
 * suffix.
 */
package com.bellavia.ring.sdk

/**
 * 戒指连接状态及电量。
 * [batteryLevel]：`101`=充电中，`102`=已充满，其余为百分比。
 */
data class RingConnectionStatus(
    @get:JvmName("getIsConnected") val isConnected: Boolean = false,
    val deviceName: String? = null,
    val batteryLevel: Int? = null,
    val isCharging: Boolean = false,
    /** 正在尝试连接。 */
    @get:JvmName("getIsConnecting") val isConnecting: Boolean = false,
    /** 最近一次连接失败的摘要。 */
    val connectionError: String? = null,
) {
    /**
     * This function can share the name isConnected only because the JvmName on the property getter
     * renames it to getIsConnected on the JVM; isConnecting below works the same way.
     */
    fun isConnected(): Boolean = isConnected

    fun isConnecting(): Boolean = isConnecting
}

fun formatRingBatteryMenuSuffix(level: Int): String = when (level) {
    101 -> "充电中"
    102 -> "已充满"
    else -> "$level% 电量"
}
