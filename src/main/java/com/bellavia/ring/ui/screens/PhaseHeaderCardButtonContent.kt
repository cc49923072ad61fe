/*
 * Draws the fixed label 查看分析 at 11sp in medium weight, tinted with the caller's phaseColor. It
 * needs a RowScope receiver, such as a Row or a Button content lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PhaseHeaderCardButtonContent(
    phaseColor: Color
) {
    Text(
        text = "查看分析",
        color = phaseColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium
    )
}
