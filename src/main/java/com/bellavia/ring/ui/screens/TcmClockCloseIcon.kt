package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * contentDescription gives screen readers a spoken label. This matches ringSheetCloseIcon and permissionDialogCloseIcon
 * exactly.
 */
internal val tcmClockCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = tcmTextSecondary,
    )
}
