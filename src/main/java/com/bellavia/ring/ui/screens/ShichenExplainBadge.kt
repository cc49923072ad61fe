package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same text, padding and style as bodySummaryShichenBadge, so editing one badge leaves the other unchanged.
 * Update both together.
 */
internal val shichenExplainBadge: @Composable () -> Unit = {
    Text(
        text = "时辰",
        modifier =
            Modifier.padding(
                horizontal = 8.dp,
                vertical = 3.dp,
            ),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
