/*
 * Renders the acknowledgement button for the cooldown dialog; a click writes false to the
 * caller-owned visibility flag, which closes the dialog on recomposition.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissCooldownButton(
    showCooldownDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showCooldownDialog.value = false
        },
    ) {
        Text(
            text = "知道了",
        )
    }
}
