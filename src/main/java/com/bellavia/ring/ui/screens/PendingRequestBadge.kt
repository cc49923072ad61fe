/*
 * Supplies a small padded badge text in a literal color instead of a theme color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Color(0xFF4CAF50) reads the Long in ARGB order, so the leading FF makes it fully opaque. The
 * padding is 6dp horizontal and 2dp vertical.
 */
internal val pendingRequestBadge: @Composable () -> Unit = {
    Text(
        text = "待处理",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF4CAF50),
        fontSize = 10.sp,
    )
}
