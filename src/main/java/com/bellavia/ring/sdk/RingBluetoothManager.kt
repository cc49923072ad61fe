package com.bellavia.ring.sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.lm.sdk.utils.BLEUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 戒指蓝牙连接管理：扫描、连接、断开，并把连接状态与扫描结果发布为 Flow
 * （RingSDK.initialize 将其同步到 RingState）。
 */
class RingBluetoothManager(private val context: Context) {
    private val _connectionState = MutableStateFlow(RingConnectionStatus())
    val connectionState: StateFlow<RingConnectionStatus> = _connectionState.asStateFlow()

    private val _scannedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val scannedDevices: StateFlow<List<BluetoothDevice>> = _scannedDevices.asStateFlow()

    private var currentDevice: BluetoothDevice? = null

    /** 为 true 时连接失败不写入 connectionError（自动连接期间不打扰用户） */
    @Volatile
    var suppressConnectionErrorUi: Boolean = false

    private val scanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        // 按 MAC 去重
        if (_scannedDevices.value.none { it.address == device.address }) {
            _scannedDevices.value = _scannedDevices.value + device
        }
    }

    fun startScanning() {
        _scannedDevices.value = emptyList()
        try {
            BLEUtils.startLeScan(context, scanCallback)
        } catch (e: Exception) {
            Log.w(TAG, "startScanning failed: ${e.message}")
        }
    }

    fun stopScanning() {
        try {
            BLEUtils.stopLeScan(context, scanCallback)
        } catch (e: Exception) {
            Log.w(TAG, "stopScanning failed: ${e.message}")
        }
    }

    fun connectToDevice(device: BluetoothDevice) {
        currentDevice = device
        _connectionState.value = _connectionState.value.copy(
            isConnected = false,
            isConnecting = true,
            deviceName = deviceNameOf(device),
            connectionError = null,
        )
        try {
            BLEUtils.connect(context, device)
        } catch (e: Exception) {
            Log.w(TAG, "connectToDevice failed: ${e.message}")
            handleBleConnectionFailed(-1)
        }
    }

    fun connectToDeviceByMac(mac: String) {
        val device = try {
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            Log.w(TAG, "connectToDeviceByMac: no device for $mac")
            handleBleConnectionFailed(-1)
            return
        }
        connectToDevice(device)
    }

    fun disconnect() {
        try {
            BLEUtils.disconnect(context)
        } catch (e: Exception) {
            Log.w(TAG, "disconnect failed: ${e.message}")
        }
        currentDevice = null
        _connectionState.value = RingConnectionStatus()
    }

    /** 中止正在进行的连接尝试（不清除当前设备，便于下次重试） */
    fun abortConnectAttempt() {
        try {
            BLEUtils.disconnect(context)
        } catch (e: Exception) {
            Log.w(TAG, "abortConnectAttempt failed: ${e.message}")
        }
        _connectionState.value = _connectionState.value.copy(isConnected = false, isConnecting = false)
    }

    fun cleanup() {
        stopScanning()
        _scannedDevices.value = emptyList()
    }

    fun isConnected(): Boolean = _connectionState.value.isConnected

    fun isRingCharging(): Boolean = _connectionState.value.isCharging

    fun getCurrentDevice(): BluetoothDevice? = currentDevice

    fun clearConnectionError() {
        _connectionState.value = _connectionState.value.copy(connectionError = null)
    }

    fun handleBleConnecting(code: Int) {
        _connectionState.value = _connectionState.value.copy(isConnecting = true, connectionError = null)
    }

    // 仅 code == 7（鉴权完成）视为已连接，其余成功码仍处于连接中
    fun handleBleConnectionSucceeded(code: Int) {
        if (code != 7) return
        _connectionState.value = _connectionState.value.copy(
            isConnected = true,
            isConnecting = false,
            deviceName = currentDevice?.let { deviceNameOf(it) } ?: _connectionState.value.deviceName,
            connectionError = null,
        )
    }

    fun handleBleConnectionFailed(code: Int) {
        setDisconnected("连接失败 (code=$code)")
    }

    fun handleBleTimeout() {
        setDisconnected("连接超时，请靠近指环后重试")
    }

    fun handleBleLinkLost(code: Int) {
        setDisconnected("指环连接已断开 (code=$code)")
    }

    /** [level]：101=充电中，102=已充满，其余为百分比 */
    fun handleBattery(level: Int) {
        _connectionState.value = _connectionState.value.copy(batteryLevel = level, isCharging = level == 101)
    }

    private fun setDisconnected(error: String) {
        _connectionState.value = _connectionState.value.copy(
            isConnected = false,
            isConnecting = false,
            batteryLevel = null,
            isCharging = false,
            connectionError = if (suppressConnectionErrorUi) null else error,
        )
    }

    private fun deviceNameOf(device: BluetoothDevice): String? = try {
        device.name
    } catch (e: SecurityException) {
        null
    }

    private companion object {
        private const val TAG = "RingBluetoothManager"
    }
}
