/*
 * Renders one rounded, toggleable chip per symptom inside a flow row, showing selection with a
 * tinted fill and an accent border. A tap updates the caller's shared SnapshotStateList, which is
 * both read and changed here, so every chip reading it recomposes.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmDivider

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SymptomChips(currentSymptoms: List<String>, selectedSymptoms: SnapshotStateList<String>) {
    // Each chip's selection comes from the shared list rather than per-chip state, so duplicate
    // names in currentSymptoms show and toggle together.
    currentSymptoms.forEach { sym ->
        val selected = selectedSymptoms.contains(sym)
        Surface(
            shape  = RoundedCornerShape(20.dp),
            color  = if (selected) tcmAccent.copy(alpha = 0.15f) else tcmBackground,
            border = BorderStroke(1.dp, if (selected) tcmAccent else tcmDivider),
            modifier = Modifier.clickable {
                // Uses the selected value captured at composition, so add runs only when contains
                // was false and the list keeps no repeats.
                if (selected) selectedSymptoms.remove(sym) else selectedSymptoms.add(sym)
            }
        ) { SymptomLabel(selected, sym) }
    }
}
