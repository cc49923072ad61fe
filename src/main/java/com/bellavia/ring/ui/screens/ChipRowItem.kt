/*
 * Renders one selectable text chip in a lazy list, taking its label from items by index and
 * drawing it with a tcmPrimary fill, border and white text when chosen. The caller holds the
 * selection: a nullable MutableState when single is true, or a SnapshotStateList otherwise. Clicks
 * write straight back into whichever holder the single flag picks.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

@Composable
fun LazyItemScope.ChipRowItem(
    index: Int,
    items: List<String>,
    single: Boolean,
    multiSel: SnapshotStateList<String>,
    selected: MutableState<String?>,
) {
    val opt = items[index]
    // Only the holder for the current mode is read. For example, with single=false and
    // multiSel=["A"], chip "A" shows as selected whatever selected holds.
    val sel = if (single) selected.value == opt else multiSel.contains(opt)
    val shape = RoundedCornerShape(20.dp)
    val color = if (sel) tcmPrimary else tcmBackground
    val border = BorderStroke(1.dp, if (sel) tcmPrimary else tcmDivider)
    // Single mode toggles the one selection; multi mode toggles membership in the list.
    val onClick: () -> Unit = remember(single, sel, opt) {
        {
            // The lambda captures sel when it is remembered. Because sel is one of the remember
            // keys, a change in selection builds a fresh lambda instead of reusing a stale toggle.
            if (single) {
                // Tapping the chosen chip resets the value to null, so the single-mode row can end
                // up with nothing chosen.
                selected.value = if (sel) null else opt
            } else if (sel) {
                multiSel.remove(opt)
            } else {
                multiSel.add(opt)
            }
        }
    }
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = shape, color = color, border = border) {
        Text(
            text = opt,
            color = if (sel) Color.White else tcmTextPrimary,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            fontSize = 12.sp,
        )
    }
}
