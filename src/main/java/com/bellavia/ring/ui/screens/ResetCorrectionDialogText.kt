/*
 * Holds the fixed body text of the reset-correction confirmation dialog as a composable lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ResetCorrectionDialogText {
    val content: @Composable () -> Unit = {
        Text(text = "当前分析已由健康顾问更新。确认后将重置为「去矫正」状态，您可重新填写问卷并提交新的矫正申请。")
    }
}
