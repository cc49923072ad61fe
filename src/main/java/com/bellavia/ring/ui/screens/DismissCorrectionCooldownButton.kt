/*
 * Renders the acknowledgement button for the correction cooldown dialog; a click only writes false
 * to the caller-owned visibility flag, so the dialog closes on recomposition.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissCorrectionCooldownButton(
    showCorrectionCooldownDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showCorrectionCooldownDialog.value = false
        },
    ) {
        Text(
            text = "知道了",
        )
    }
}
