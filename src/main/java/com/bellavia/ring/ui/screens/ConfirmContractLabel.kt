/*
 * Supplies a fixed 12sp text label as row-scoped composable content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * It matches contractRejectLabel's 12sp size but keeps the default text color.
 */
internal val confirmContractLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "确认签约",
        fontSize = 12.sp,
    )
}
