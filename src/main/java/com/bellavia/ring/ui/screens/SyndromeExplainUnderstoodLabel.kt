package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

/**
 * This duplicates RingNotConnectedUnderstoodLabel, so keep both in step when changing the label.
 */
internal object SyndromeExplainUnderstoodLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "知道了", color = tcmPrimary, fontWeight = FontWeight.SemiBold)
    }
}
