/*
 * Renders one chip whose selection comes from a plain selected value rather than held state. The
 * caller owns that value and learns of taps only through onSelect. The label is looked up by index
 * and compared with selected. A match is styled with a tcmPrimary fill and white text. The chip
 * never changes any state itself, so its look updates only once the caller passes a new selected.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

@Composable
fun LazyItemScope.ControlledChipRowItem(
    index: Int,
    items: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    val opt = items[index]
    // Every label equal to selected shows as chosen. For example, selected="B" over [A,B,C]
    // highlights only B, but a repeated "B" label would light up too.
    val sel = selected == opt
    val shape = RoundedCornerShape(20.dp)
    val color = if (sel) tcmPrimary else tcmBackground
    val border = BorderStroke(1.dp, if (sel) tcmPrimary else tcmDivider)
    // Clicking the selected chip clears the selection.
    val onClick: () -> Unit = remember(onSelect, sel, opt) {
        { onSelect(if (sel) null else opt) }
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
