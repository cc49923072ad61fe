/*
 * Renders the correction dialog's cancel button. A click logs a TCMAnalysis click event, then
 * hides the dialog by setting the shared flag to false.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AnalyticsTracker

internal class CancelCorrectionButtonContent(private val showCorrectionConfirmDialog: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // The label content is the same one the scan dialog's cancel button uses.
        TextButton(
            onClick = {
                AnalyticsTracker.track("click", "TCMAnalysis", "取消矫正")
                showCorrectionConfirmDialog.value = false
            },
            content = TcmCancelButtonLabel.content,
        )
    }
}
