package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ovulationNoLabel: @Composable RowScope.() -> Unit = {
    Text("否")
}
