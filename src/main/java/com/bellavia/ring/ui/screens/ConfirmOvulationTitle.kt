/*
 * Stores a composable lambda that draws the semibold "确认排卵" title, for any no-argument composable
 * slot.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val confirmOvulationTitle: @Composable () -> Unit = {
    Text("确认排卵", fontWeight = FontWeight.SemiBold)
}
