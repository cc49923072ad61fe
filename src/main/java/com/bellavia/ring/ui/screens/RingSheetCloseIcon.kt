package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * Same icon, label and tint as tcmClockCloseIcon and permissionDialogCloseIcon, so a style change must be repeated in
 * each.
 */
internal val ringSheetCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = tcmTextSecondary,
    )
}
