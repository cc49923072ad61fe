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
 * Identical to bodySummaryFullReadingLabel, including the 14dp by 6dp inner padding. Keep both in step when
 * changing text or style.
 */
internal val shichenFullReadingLabel: @Composable () -> Unit = {
    Text(
        text = "查看完整解读 >",
        modifier =
            Modifier.padding(
                horizontal = 14.dp,
                vertical = 6.dp,
            ),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
