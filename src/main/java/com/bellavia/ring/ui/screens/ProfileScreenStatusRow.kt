/*
 * Builds a status row holding a contactless icon, a column with the ring name and subtitle, and a
 * disconnect button that appears only when a ring is connected. Every part reads the shared
 * connection status state, so a change to it recomposes the row. Disconnecting first clears the
 * caller's scanning flag, then asks the optional SDK to stop scanning and disconnect.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.RingState
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingSDK
import com.bellavia.ring.ui.theme.textMain

internal class ProfileScreenStatusRow(
    private val connectionStatus: MutableState<RingConnectionStatus>,
    private val ringSDK: RingSDK?,
    private val setScanning: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        run {
             Row(
                 modifier = Modifier.fillMaxWidth().padding(16.dp),
                 verticalAlignment = Alignment.CenterVertically,
                 horizontalArrangement = Arrangement.Start
             ) {
                 // The icon is tinted green when connected and Stone400 otherwise.
                 Icon(
                     Icons.Default.Contactless, null, 
                     tint = if(connectionStatus.value.isConnected()) Color(0xFF2E7D32) else Stone400,
                     modifier = Modifier.size(32.dp)
                 )
                 Spacer(Modifier.width(12.dp))
                 // With weight(1f) the column takes the remaining width, which pushes the
                 // disconnect button to the row's end.
                 Column(
                     modifier = Modifier.weight(1f), 
                     horizontalAlignment = Alignment.Start
                 ) {
                     // When connected, the device name is shown, or "ChipletRing" if the status
                     // has no name. When not connected, 未连接 ("not connected") is shown.
                     Text(
                         if (connectionStatus.value.isConnected()) 
                             connectionStatus.value.deviceName ?: "ChipletRing" 
                         else "未连接",
                         color = textMain,
                         fontWeight = FontWeight.Bold,
                         fontSize = 14.sp
                     )
                     Text(
                         RingState.ringMenuSubtitle, 
                         color = Stone400, 
                         fontSize = 12.sp
                     )
                 }
                 if (connectionStatus.value.isConnected()) {
                     TextButton(
                         onClick = { stopScanAndDisconnect(ringSDK) },
                         content = ProfileScreenSharedLambdas.disconnectRingLabel,
                     )
                 }
             }
        }
    }

    /**
     * With a null SDK only the scanning flag is cleared and both SDK calls are skipped. The flag
     * is reset first, so the UI stops reporting a scan even when no SDK is present.
     */
    private fun stopScanAndDisconnect(sdk: RingSDK?) {
        setScanning(false)
        sdk?.stopScanning()
        sdk?.disconnect()
    }
}
