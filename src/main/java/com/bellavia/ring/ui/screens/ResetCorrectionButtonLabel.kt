/*
 * Provides a semibold, tcmPrimary-coloured confirm-reset button label as one stored composable
 * lambda.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

internal object ResetCorrectionButtonLabel {
    /**
     * The RowScope receiver fits the content slot of Material buttons.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "确认重置", color = tcmPrimary, fontWeight = FontWeight.SemiBold)
    }
}
