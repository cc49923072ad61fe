/*
 * Copies each emitted list of scanned Bluetooth devices into RingState.scannedDevices, replacing
 * the previous list, so an empty emission clears it.
 */
package com.bellavia.ring.sdk

import android.bluetooth.BluetoothDevice
import com.bellavia.ring.data.RingState
import kotlinx.coroutines.flow.FlowCollector

internal object ScannedDevicesCollector : FlowCollector<List<BluetoothDevice>> {
    override suspend fun emit(value: List<BluetoothDevice>) {
        RingState.scannedDevices.value = value
    }
}
