/*
 * Picks the Save button's content from a shared flag: a 16dp spinner in the primary theme colour
 * while saving, otherwise the text label. It reads the flag's value, so it recomposes when the
 * flag changes.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary

@Composable
internal fun RowScope.SaveButtonContent(isSaving: MutableState<Boolean>) {
    if (isSaving.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = tcmPrimary, strokeWidth = 2.dp)
    } else {
        Text("保存", fontSize = 14.sp)
    }
}
