/*
 * Draws the inner row of the ring status card: a Bluetooth icon, a name line, a subtitle line and
 * a trailing chevron. The icon, tint, name text and name color each read
 * connectionStatusState.value.isConnected. When that state changes, Compose recomposes and these
 * four switch together between the connected and disconnected look. The row draws only.
 * RingStatusCardItem supplies the surrounding surface, background colour and click handling, and
 * calls this class with its own state holder.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * Holds only the connection state and reads it again on every recomposition, so a new instance per
 * call costs nothing beyond the allocation.
 */
internal class RingStatusCardContent(
    private val connectionStatusState: MutableState<RingConnectionStatus>,
) {
    /**
     * Has no scope parameter because it is invoked from inside a Surface, not directly as a list
     * item.
     */
    @Composable
    operator fun invoke() {
        // The 10 dp spacing separates icon, text column and chevron; vertical centring keeps the
        // 20 dp and 18 dp icons aligned with the two text lines.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // text beside it. When connected, the tint is the same fixed colour as the device
            // name.
            Icon(
                imageVector = if (connectionStatusState.value.isConnected)
                                  Icons.Default.Bluetooth
                              else
                                  Icons.Default.BluetoothDisabled,
                contentDescription = null,
                modifier           = Modifier.size(20.dp),
                tint               = if (connectionStatusState.value.isConnected)
                                         Color(0xFF2E7D32)
                                     else
                                         tcmTextSecondary
            )
            // weight(1f) gives the text column all width left after the two icons, which pushes
            // the chevron to the far end.
            Column(
                modifier              = Modifier.weight(1f),
                verticalArrangement   = Arrangement.Top,
                horizontalAlignment   = Alignment.Start
            ) {
                // When connected, the device name is shown, falling back to "ChipletRing" if
                // deviceName is null. When disconnected, the fixed disconnected label is shown
                // instead, and the name colour switches from the fixed connected colour to
                // tcmTextPrimary.
                Text(
                    text       = if (connectionStatusState.value.isConnected)
                                     connectionStatusState.value.deviceName ?: "ChipletRing"
                                 else "指环未连接",
                    color      = if (connectionStatusState.value.isConnected)
                                     Color(0xFF2E7D32)
                                 else tcmTextPrimary,
                    fontSize   = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The subtitle comes from RingState.ringMenuSubtitle and does not depend on
                // connectionStatusState, so it is the same text in both connection states.
                Text(
                    text     = RingState.ringMenuSubtitle,
                    color    = tcmTextSecondary,
                    fontSize = 11.sp
                )
            }
            // The chevron is decorative, has no description and always shows in the secondary text
            // colour.
            Icon(
                imageVector        = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier           = Modifier.size(18.dp),
                tint               = tcmTextSecondary
            )
        }
    }
}
