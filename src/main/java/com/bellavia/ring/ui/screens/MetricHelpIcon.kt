/*
 * Draws the outlined help icon in the secondary theme color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * Screen readers announce the contentDescription "指标说明" (metric explanation). Without it, the icon
 * would be silent to them.
 */
internal val metricHelpIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.HelpOutline,
        contentDescription = "指标说明",
        tint = tcmTextSecondary,
    )
}
