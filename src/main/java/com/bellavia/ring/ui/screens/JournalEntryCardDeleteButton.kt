/*
 * Draws a small bold red 删除 text that calls onDelete when tapped.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 日记卡片展开后的删除按钮
@Composable
internal fun JournalEntryCardDeleteButton(onDelete: () -> Unit) {
    // clickable comes before padding, so the padded area around the text also responds to taps.
    Text(
        "删除",
        modifier = Modifier.clickable { onDelete() }.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFFE11D48),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
