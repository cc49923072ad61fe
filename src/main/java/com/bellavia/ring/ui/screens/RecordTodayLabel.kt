/*
 * Supplies a fixed 12.sp text label, which callers can invoke only inside a RowScope such as a
 * button row.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val recordTodayLabel: @Composable RowScope.() -> Unit = {
    Text("记录今日", fontSize = 12.sp)
}
