/*
 * Draws a small text tag with the record type's label in a color the caller supplies.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.IncomeRecord

internal class IncomeTypeLabel(
    private val record: IncomeRecord,
    private val typeColor: Color,
) {
    @Composable
    operator fun invoke() {
        // The padding sits on the Text itself, so the tag is 12dp wider and 4dp taller than its
        // 10sp label.
        Text(
            text = record.type.label,
            color = typeColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
