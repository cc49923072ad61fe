/*
 * Supplies a close icon, tinted with the secondary text color, as composable content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * Unlike patientSearchIcon, this icon has a content description, so accessibility services
 * announce it.
 */
internal val clearPatientSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = TcmTextSecondary,
    )
}
