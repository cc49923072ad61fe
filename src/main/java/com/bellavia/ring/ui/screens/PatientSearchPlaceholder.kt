/*
 * Supplies muted 13sp placeholder text as composable content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * It uses the same color as patientReplyPlaceholder but is one size smaller, at 13sp against 14sp.
 */
internal val patientSearchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "搜索用户或咨询标题",
        color = TcmTextSecondary,
        fontSize = 13.sp,
    )
}
