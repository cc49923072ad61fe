/*
 * Provides a semibold tcmPrimary continue button label as a single composable lambda held by an
 * object.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

internal object TcmContinueButtonLabel {
    /**
     * Its RowScope receiver matches button content slots.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "继续", color = tcmPrimary, fontWeight = FontWeight.SemiBold)
    }
}
