/*
 * Wraps MonitoringSectionHeader as a lazy list item that fills the width, with 16dp side insets
 * and 8dp below.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * fillMaxWidth comes first, so the padding is taken out of the full width rather than added to it.
 * The two padding calls stack into one 16/0/16/8dp inset.
 */
internal val monitoringSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    MonitoringSectionHeader(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp),
    )
}
