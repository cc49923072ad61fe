/*
 * Draws a small category label whose text is white when active and the theme's primary color
 * otherwise.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmPrimary

@Composable
private fun CategoryLabel(active: Boolean, cat: String) {
    // Only the color depends on active, while padding and font size stay fixed, so toggling keeps
    // the label's size unchanged.
    Text(
        cat, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (active) Color.White else tcmPrimary,
        fontSize = 11.sp
    )
}
