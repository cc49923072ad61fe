/*
 * Draws a symptom chip's text, accent-colored when selected and in the primary text color
 * otherwise.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmTextPrimary

@Composable
internal fun SymptomLabel(selected: Boolean, sym: String) {
    // This padding sets the chip's inner spacing, since the enclosing Surface in SymptomChips adds
    // none.
    Text(
        sym, modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = if (selected) tcmAccent else tcmTextPrimary,
        fontSize = 12.sp
    )
}
