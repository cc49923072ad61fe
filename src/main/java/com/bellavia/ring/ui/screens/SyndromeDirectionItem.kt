/*
 * Shows a small secondary-colored label followed by the active syndrome name inside a rounded
 * chip, with the chip's text drawn by SyndromeTagText.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
internal fun SyndromeDirectionItem(activeSyndrome: String) {
    // spacedBy(6.dp) keeps a fixed gap between label and chip, and the row has only 2.dp of
    // vertical padding.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "当前倾向：",
            color = tcmTextSecondary,
            fontSize = 12.sp,
        )
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = tcmPrimary.copy(alpha = 0.1f),
        ) {
            SyndromeTagText(activeSyndrome = activeSyndrome)
        }
    }
}
