/*
 * Renders the bold text of a connect button from the shared connection status, showing 连接中…
 * ("connecting…") while a connection is in progress and 连接 ("connect") otherwise.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.bellavia.ring.sdk.RingConnectionStatus

internal class ProfileScreenConnectButtonLabel(
    private val connectionStatus: MutableState<RingConnectionStatus>,
) : @Composable (RowScope, Composer, Int) -> Unit
{
    @Composable
    override fun invoke(textButton: RowScope, composer: Composer, changed: Int) {
        // Reuses the previous output only when the masked change flags equal the checked pattern
        // and the composer allows skipping; otherwise it redraws the label from the current status
        // value.
        if ((changed and 0b0101_0001 == 0b0001_0000 && composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
             Text(
                 if (connectionStatus.value.isConnecting()) "连接中…" else "连接",
                 fontWeight = FontWeight.Bold
             )
        }
    }
}
