/*
 * Renders a text button whose click writes null into the caller-owned syndrome explanation state,
 * so anything reading that state recomposes without the text.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearSyndromeExplainButton(
    syndromeExplainText: MutableState<String?>,
) {
    TextButton(
        onClick = {
            syndromeExplainText.value = null
        },
    ) {
        Text("清除")
    }
}
