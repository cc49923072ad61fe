/*
 * Supplies the bold, fixed title of the syndrome explanation dialog as a stored composable lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SyndromeExplainDialogTitle {
    val content: @Composable () -> Unit = {
        Text(text = "证候说明", fontWeight = FontWeight.Bold)
    }
}
