/*
 * Draws a chip's label from caller-supplied text, with colour, size, weight and padding fixed here
 * so labels drawn through it share one style.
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
fun ActionChipText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = tcmPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}
