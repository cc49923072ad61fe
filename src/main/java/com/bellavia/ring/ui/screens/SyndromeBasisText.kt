/*
 * Draws a small white, medium-weight label with the given syndrome string after a fixed Chinese
 * prefix. Invoking the instance inside a composable emits one padded Text. The string is fixed at
 * construction, so showing a different syndrome takes a new instance.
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

internal class SyndromeBasisText(
    private val currentSyndrome: String
) {
    @Composable
    operator fun invoke() {
        Text(
            "基于：$currentSyndrome",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

}
