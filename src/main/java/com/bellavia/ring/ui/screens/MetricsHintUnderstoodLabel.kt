/*
 * Holds a row-scoped label composable for an acknowledgement text button, showing the fixed text
 * 知道了.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.zhijiAccent

internal val metricsHintUnderstoodLabel: @Composable RowScope.() -> Unit = {
    // Colored with zhijiAccent.
    Text("知道了", color = zhijiAccent)
}
