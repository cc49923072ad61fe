package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * Identical to tcmClockCloseIcon and ringSheetCloseIcon, so a change to one close icon does not reach the others.
 */
internal val permissionDialogCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = tcmTextSecondary,
    )
}
