/*
 * Fills a Row with a fixed white 14sp label. While correctionLoading is true, the label is
 * preceded by a 16dp white spinner and an 8dp gap.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SelectedDayActionButtonContent(
    correctionLoading: Boolean
) {
    // The spinner and spacer are added only while loading, so the label shifts right by 16 + 8 =
    // 24dp then and starts flush otherwise.
    if (correctionLoading) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("月经还在", color = Color.White, fontSize = 14.sp)
}
