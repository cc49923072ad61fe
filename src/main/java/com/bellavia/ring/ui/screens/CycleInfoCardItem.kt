/*
 * Puts CycleInfoCardContent inside the same rounded, flat, padded card style that CalendarCardItem
 * uses, so both list items line up.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.CycleInfo
import com.bellavia.ring.ui.theme.tcmCardBg

/** Cycle info card as a standalone composable. */
internal class CycleInfoCardItem(private val cycleInfo: CycleInfo) {
    /**
     * Each recomposition draws the card from the cycleInfo fixed at construction and does not read
     * any state of its own.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Uses the same 16 dp side and 12 dp bottom padding, 16 dp corners and zero elevation as
        // the calendar card, so the two items match when listed together.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = tcmCardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) { CycleInfoCardContent(cycleInfo) }
    }
}
