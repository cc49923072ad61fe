/*
 * Supplies the "取消" (cancel) label in the secondary theme color at 12sp.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * The RowScope receiver lets this lambda go straight into a Material3 button content slot.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = tcmTextSecondary,
        fontSize = 12.sp,
    )
}
