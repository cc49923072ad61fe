/*
 * Renders the scan dialog's cancel button. A click only sets the shared dialog flag to false and,
 * unlike the correction dialog's cancel button, logs no analytics event.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissScanDialogButtonContent(private val showScanConfirmDialog: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showScanConfirmDialog.value = false
            },
            content = TcmCancelButtonLabel.content,
        )
    }
}
