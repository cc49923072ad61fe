/*
 * Supplies the bold "断开连接" (disconnect) label, tinted with the accent theme color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmAccent

/**
 * The RowScope receiver matches the row-shaped content slot of Material3 buttons, so no wrapper is
 * needed.
 */
internal val disconnectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "断开连接",
        color = tcmAccent,
        fontWeight = FontWeight.Bold,
    )
}
