/*
 * Holds app-wide ring connection, measurement and history state as Compose mutable states, so
 * composables that read a value recompose when other code writes it. ringMenuSubtitle is
 * recomputed from connectionStatus on every read.
 */
package com.bellavia.ring.data

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingHealthData
import com.bellavia.ring.sdk.formatRingBatteryMenuSuffix

/**
 * 戒指连接与测量状态
 */
object RingState {
    val connectionStatus = mutableStateOf(RingConnectionStatus())
    val healthData = mutableStateOf<RingHealthData?>(null)
    val isMeasuring = mutableStateOf(false)
    val measurementProgress = mutableStateOf(0)
    val scannedDevices = mutableStateOf<List<BluetoothDevice>>(emptyList())
    val measurementError = mutableStateOf<String?>(null)
    val lastDbWrite = mutableStateOf(0L)

    // 历史数据同步状态与进度
    val historySyncActive = mutableStateOf(false)
    val historySyncProgress = mutableStateOf(0f)

    // 历史数据恢复状态与进度
    val historyRecoveryActive = mutableStateOf(false)
    val historyRecoveryProgress = mutableStateOf(0f)

    /** 自动连接放弃时的提示信息 */
    val autoConnectGiveUpMessage = mutableStateOf<String?>(null)

    /** 是否压制连接错误的 Toast */
    val suppressConnectionErrorToast = mutableStateOf(false)

    /** 用户是否主动发起了戒指连接 */
    val userInitiatedRingConnect = mutableStateOf(false)

    /** 戒指菜单副标题：连接状态、设备名与电量 */
    val ringMenuSubtitle: String get() {
        // Reads the status once, so all branches see the same snapshot.
        val s = connectionStatus.value
        return when {
            // Connecting is checked first, so it wins even if isConnected is also true.
            s.isConnecting -> "连接中..."
            s.isConnected -> buildString {
                append("已连接")
                // A null name or battery level just drops that segment, e.g. name "R1" with null
                // battery gives "已连接 · R1".
                s.deviceName?.let { append(" · $it") }
                s.batteryLevel?.let { append(" · ${formatRingBatteryMenuSuffix(it)}") }
            }
            else -> "未连接 · 点击管理"
        }
    }
}
