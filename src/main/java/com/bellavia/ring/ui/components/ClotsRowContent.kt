/*
 * Shows one equal-width selectable button per BloodClots entry in a single row, reading and
 * writing the caller's MutableState so the selection stays shared with whoever owns that state.
 */
package com.bellavia.ring.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.BloodClots

@Composable
internal fun ClotsRowContent(selectedClots: MutableState<BloodClots>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Buttons follow the enum's declaration order, and weight(1f) splits the width evenly, so
        // adding an entry narrows every button.
        BloodClots.entries.forEach { clots ->
            SelectButton(
                clots.label,
                selectedClots.value == clots,
                { selectedClots.value = clots },
                Modifier.weight(1f),
            )
        }
    }
}
