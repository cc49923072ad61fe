/*
 * Stores the semibold cycle-change analysis title as a no-argument composable lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val cycleAnalysisTitle: @Composable () -> Unit = {
    Text("本次周期变化分析", fontWeight = FontWeight.SemiBold)
}
