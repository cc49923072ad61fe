/*
 * Supplies a fixed bold dialog title as one reusable composable lambda held by an object.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object OrganScanDialogTitle {
    val content: @Composable () -> Unit = {
        Text(text = "指环AI脏腑", fontWeight = FontWeight.Bold)
    }
}
