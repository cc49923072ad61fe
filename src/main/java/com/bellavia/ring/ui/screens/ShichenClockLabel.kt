/*
 * Draws the "时辰钟 + 具体解释 >" (shichen clock plus detailed explanation) link text at 11sp, medium
 * weight, in a fixed color.
 */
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
 * The color is hard-coded rather than taken from the theme, so theme changes do not reach it. The
 * padding adds 20dp of width and 12dp of height.
 */
internal val shichenClockLabel: @Composable () -> Unit = {
    Text(
        text = "时辰钟 + 具体解释 >",
        modifier =
            Modifier.padding(
                horizontal = 10.dp,
                vertical = 6.dp,
            ),
        color = Color(0xFF78524A),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
