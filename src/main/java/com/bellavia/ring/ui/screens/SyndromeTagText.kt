/*
 * Draws the syndrome name as small, medium-weight primary text with its own padding. Because of
 * that padding it needs no extra inset inside a chip Surface, such as the one in
 * SyndromeDirectionItem.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary

@Composable
internal fun SyndromeTagText(activeSyndrome: String) {
    Text(
        text = activeSyndrome,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = tcmPrimary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
