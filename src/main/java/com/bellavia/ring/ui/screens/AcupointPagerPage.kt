/*
 * Shows one pager page's acupoint as an image card, letting a tap publish it to caller-owned
 * preview state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bellavia.ring.data.AcupointItem

@Composable
fun PagerScope.AcupointPagerPage(
    acupoints: List<AcupointItem>,
    previewAcupoint: MutableState<AcupointItem?>,
    page: Int,
) {
    // page must index into acupoints, or this throws.
    val item = acupoints[page]
    // Only acupoints that have an image can be opened in the preview.
    val onTapOpenPreview: (() -> Unit)? = if (item.imageKey.isNotEmpty()) {
        // Keyed on item, so the same lambda survives recompositions until the page's acupoint
        // changes.
        remember(item) {
            { previewAcupoint.value = item }
        }
    } else {
        null
    }
    AcupointImageCard(item, onTapOpenPreview)
}
