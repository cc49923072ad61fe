/*
 * Renders the save button's text, which switches to an in-progress label while the shared saving
 * flag is true.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SavingButtonLabel(saving: MutableState<Boolean>) {
    // Reading saving.value here makes the label recompose whenever the flag changes.
    Text(
        if (saving.value) "保存中…" else "保存",
        color = Color.White,
        fontSize = 15.sp,
    )
}
