/*
 * Renders the cancel button of the reset confirmation dialog; a click only sets the visibility
 * flag to false and leaves the correction status unchanged.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissResetConfirmButton(
    showResetConfirmDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showResetConfirmDialog.value = false
        },
    ) {
        Text(
            text = "取消",
        )
    }
}
