/*
 * Draws a wellness task's tag as small, medium-weight padded text, with its color chosen by
 * tagColor from the tag string itself rather than from any other field of the task.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.WellnessTask

@Composable
internal fun TaskTagText(task: WellnessTask) {
    Text(
        text = task.tag,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = tagColor(task.tag),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
