/*
 * Supplies the "手动输入" (manual input) text in the secondary color at 13sp.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * It has a plain receiver, unlike the RowScope button labels, so it fits any no-argument content
 * slot.
 */
internal val manualInputLabel: @Composable () -> Unit = {
    Text(
        text = "手动输入",
        color = tcmTextSecondary,
        fontSize = 13.sp,
    )
}
