/*
 * Shows a reminder type string as small, medium-weight text in a colour the caller chooses.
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

/**
 * Both values are fixed at construction and are read each time invoke composes the text.
 */
private class ReminderTypeTag(
    private val type: String,
    private val tagText: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding sits on the Text itself, adding 8dp on the left and right and 3dp above and
        // below the 11sp label.
        Text(
            text = type,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = tagText,
            fontSize = 11.sp, fontWeight = FontWeight.Medium
        )
    }
}
