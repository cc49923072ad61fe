/*
 * Supplies a left-chevron icon tinted with inkColor at 0.3 alpha, so it reads as muted.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.inkColor

/**
 * Its contentDescription is set, so screen readers announce this icon.
 */
internal val previousMonthIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronLeft, contentDescription = "上月", tint = inkColor.copy(alpha = 0.3f))
}
