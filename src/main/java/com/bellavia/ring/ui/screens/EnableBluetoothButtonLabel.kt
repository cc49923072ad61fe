/*
 * Supplies the bold "开启蓝牙" (turn on Bluetooth) label, tinted with the primary theme color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

/**
 * No font size is set here, so the Text takes its size from the ambient text style.
 */
internal val enableBluetoothButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "开启蓝牙",
        color = tcmPrimary,
        fontWeight = FontWeight.Bold,
    )
}
