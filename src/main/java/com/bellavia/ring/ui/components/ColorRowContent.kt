/*
 * Shows a row of circular color swatches, each with a small label, so the user can pick a
 * BloodColor. Tapping a swatch writes it into the caller's MutableState. Every swatch and label
 * then recomposes and compares itself against that value. A selected swatch gets a newPrimary
 * border and label, and an unselected one gets a white border and faded ink text.
 */
package com.bellavia.ring.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.BloodColor
import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary

@Composable
internal fun ColorRowContent(selectedBloodColor: MutableState<BloodColor>) {
    // SpaceBetween pins the first and last swatch to the padded edges and spreads the free space
    // evenly between the rest.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // This list, not BloodColor.entries, sets which swatches appear and in what order, so a
        // BloodColor left out here can never be picked from this row.
        listOf(
            BloodColor.LIGHT to Color(0xFFFBCFE8),
            BloodColor.RED to Color(0xFFF472B6),
            BloodColor.BRIGHT_RED to Color(0xFFDB2777),
            BloodColor.DARK_PURPLE to Color(0xFF831843),
        ).forEach { (color, bg) ->
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The clip comes before the background so the fill is round. The border is always
                // 2.dp and only its color changes, so selecting never shifts the layout.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(bg)
                        .then(
                            if (selectedBloodColor.value == color)
                                Modifier.border(2.dp, newPrimary, CircleShape)
                            else
                                Modifier.border(2.dp, Color.White, CircleShape),
                        )
                        .clickable { selectedBloodColor.value = color },
                )
                // The label color tracks the same selection check as the border, and unselected
                // labels use inkColor at 20% alpha.
                Text(
                    text = color.label,
                    color = if (selectedBloodColor.value == color) newPrimary else inkColor.copy(alpha = 0.2f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
