/*
 * Provides a plain cancel button label in tcmTextSecondary, with no bold weight unlike the
 * tcmPrimary action labels.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

internal object TcmCancelButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = tcmTextSecondary)
    }
}
