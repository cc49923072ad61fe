/*
 * Shows a single row of three legend swatches with labels for the day and week check-in views.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

// 日/周视图图例：颜色与格子的判定顺序一致（已签到、全部完成、部分完成）
@Composable
internal fun CalendarLegendRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colours are translucent ARGB values that read as tints over the card. A change to
        // the cell colours should be mirrored in the matching entry here.
        listOf(Color(0x2800B894) to "已签到", Color(0x28D4A843) to "全部完成", Color(0x136B9E6B) to "部分完成").forEach { (c, label) ->
            Box(Modifier.size(10.dp).background(c, RoundedCornerShape(2.dp)))
            // Each label follows its 10dp swatch in 10sp secondary text, all spaced 10dp apart.
            Text(label, color = tcmTextSecondary, fontSize = 10.sp)
        }
    }
}
