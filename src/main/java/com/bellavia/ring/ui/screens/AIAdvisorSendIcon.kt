/*
 * Draws a centered 20dp send icon whose tint follows the input text and loading flags. Because
 * both MutableState values are read inside invoke, the icon recomposes whenever either one
 * changes.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds the state objects rather than their current values, so one instance keeps tracking later
 * edits.
 */
private class AIAdvisorSendIcon(
    private val input: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Fills its parent so the icon stays centered in whatever slot hosts it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // White only when there is text to send and no request is running
            Icon(Icons.Default.Send, null, Modifier.size(20.dp),
                tint = if (input.value.isNotBlank() && !isLoading.value) Color.White else Stone400
            )
        }
    }
}
