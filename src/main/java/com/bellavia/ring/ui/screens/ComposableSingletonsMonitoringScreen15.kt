package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * Same icon, label and tint as closeIcon1 and closeIcon3, so a style change must be repeated in
 * each.
 */
internal val closeIcon2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = tcmTextSecondary,
    )
}
