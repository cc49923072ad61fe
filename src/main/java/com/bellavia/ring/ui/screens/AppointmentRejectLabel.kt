/*
 * Supplies a fixed 13sp text label as row-scoped composable content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * This is the same text as contractRejectLabel, but larger and in the default text color.
 */
internal val appointmentRejectLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "拒绝",
        fontSize = 13.sp,
    )
}
