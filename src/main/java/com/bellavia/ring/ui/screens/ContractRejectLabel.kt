package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * Second reject label, at 12sp in the secondary color, unlike the 13sp default-colored one in
 * appointmentRejectLabel.
 */
internal val contractRejectLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "拒绝",
        color = TcmTextSecondary,
        fontSize = 12.sp,
    )
}
