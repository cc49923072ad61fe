/*
 * Supplies a bold, fixed title for the reset-correction dialog as one reusable composable lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ResetCorrectionDialogTitle {
    val content: @Composable () -> Unit = {
        Text(text = "重新发起矫正？", fontWeight = FontWeight.Bold)
    }
}
