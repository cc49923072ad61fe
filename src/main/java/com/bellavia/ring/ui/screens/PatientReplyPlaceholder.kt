/*
 * Supplies muted 14sp placeholder text as composable content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * The text ends in a single ellipsis character, not three periods.
 */
internal val patientReplyPlaceholder: @Composable () -> Unit = {
    Text(
        text = "回复用户…",
        color = TcmTextSecondary,
        fontSize = 14.sp,
    )
}
