package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Accept label. Its white is fixed and ignores the container's content color.
 */
internal val acceptAppointmentLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "同意预约",
        color = Color.White,
        fontSize = 13.sp,
    )
}
