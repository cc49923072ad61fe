/*
 * Draws one clickable rounded chip for a syndrome inside a lazy list. The position maps through
 * items to a syndrome index. The chip is highlighted when that index equals safeIdx. Clicks go to
 * a TcmSyndromeSelectAction built from that index and the shared selectedIdx state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 证型选择 Chip 项 */
class SyndromeChipItem(
    val items: List<Int>,
    val safeIdx: Int,
    val selectedIdx: androidx.compose.runtime.MutableIntState,
    val syndromes: List<String>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // items maps the lazy-list position to an index into syndromes. For example, position 2
        // with items [0, 3, 5] gives idx 5, so syndromes must then hold at least 6 entries or the
        // Text lookup throws.
        val idx = items[index]
        // Active state compares against the clamped safeIdx passed in, not selectedIdx.intValue,
        // so an out-of-range selection still highlights the chip the caller clamped to.
        val isActive = safeIdx == idx
        val shape = RoundedCornerShape(20.dp)
        val bgColor = if (isActive) tcmPrimary else Color(0xFFF5ECD8)
        Surface(
            modifier = Modifier.clickable(onClick = remember(idx) { TcmSyndromeSelectAction(idx, selectedIdx) }),
            shape = shape,
            color = bgColor
        ) {
            Text(
                syndromes[idx],
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (isActive) Color.White else tcmTextSecondary,
                fontSize = 13.sp,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
