/*
 * Renders one found Bluetooth ring as a row with its name and a connect button, and starts a
 * connection when that button is pressed. The row reads state it shares with its siblings: while
 * any connection is in progress every row's button is disabled, and only the row whose address
 * matches the recorded one shows a spinner. A click logs an analytics event, stops scanning,
 * records this device's address and then asks the SDK to connect.
 */
package com.bellavia.ring.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingSDK
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * The mutable states belong to the caller and are shared by every row, so a write here changes
 * them for all rows; with a null sdk a click still updates the states but starts no scan stop or
 * connection.
 */
internal class DeviceRowContent(
    private val device: BluetoothDevice,
    private val connectionStatus: MutableState<RingConnectionStatus>,
    private val connectingDeviceAddress: MutableState<String>,
    private val sdk: RingSDK?,
    private val isScanning: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.BluetoothSearching,
                null,
                Modifier.size(20.dp),
                tcmTextSecondary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = device.name?.takeIf { it.isNotEmpty() } ?: device.address,
                modifier = Modifier.weight(1f),
                color = tcmTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )

            // Both checks are needed: the address alone stays set after an attempt, so it would
            // keep a spinner on this row once connecting ended.
            val isConnectingThisDevice =
                connectionStatus.value.isConnecting && connectingDeviceAddress.value == device.address

            TextButton(
                onClick = { onConnectClick(device, sdk, connectionStatus, isScanning, connectingDeviceAddress) },
                enabled = !connectionStatus.value.isConnecting
            ) {
                if (isConnectingThisDevice) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(13.dp),
                        color = tcmPrimary,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(5.dp))
                    Text("连接中…", color = tcmPrimary, fontWeight = FontWeight.Bold)
                } else {
                    Text(
                        "连接",
                        color = if (connectionStatus.value.isConnecting) tcmTextSecondary else tcmPrimary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    private fun onConnectClick(
        device: BluetoothDevice,
        sdk: RingSDK?,
        connectionStatus: MutableState<RingConnectionStatus>,
        isScanning: MutableState<Boolean>,
        connectingDeviceAddress: MutableState<String>,
    ) {
        // Repeats the enabled check because a click can arrive before the disabled state has been
        // recomposed.
        if (connectionStatus.value.isConnecting) return

        AnalyticsTracker.track(
            "ring_connect_attempt",
            "Monitoring",
            "连接指环",
            mapOf("deviceName" to (device.name?.takeIf { it.isNotEmpty() } ?: device.address))
        )

        // The flag is cleared before the SDK call, so the UI stops showing scanning even when sdk
        // is null.
        isScanning.value = false
        sdk?.stopScanning()

        // The address is written before connectToDevice, so when the status turns to connecting
        // this row already matches and shows the spinner.
        connectingDeviceAddress.value = device.address
        sdk?.connectToDevice(device)
    }
}
