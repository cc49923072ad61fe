/*
 * Draws a segmented control with one equal-width tab per WellnessCalendarMode, highlights
 * currentMode and reports taps through onModeChanged. It keeps no state, so the caller must pass
 * the new mode back as currentMode for the highlight to move.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

// 日历统计模式切换：日 / 周 / 月 / 年
@Composable
internal fun CalendarModeSelector(currentMode: WellnessCalendarMode, onModeChanged: (WellnessCalendarMode) -> Unit) {
    // Clip comes before background so the track is rounded, and the 3dp padding insets the tabs
    // inside it.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(tcmBackground).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Tabs follow the enum's declaration order, so reordering WellnessCalendarMode reorders
        // them.
        WellnessCalendarMode.entries.forEach { mode ->
            val selected = mode == currentMode
            // Clip precedes background and clickable so the highlight and ripple are rounded.
            // Padding comes after clickable, so the 6dp vertical padding is part of the tap area.
            Text(
                mode.label,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (selected) tcmPrimary else Color.Transparent)
                    .clickable { onModeChanged(mode) }.padding(vertical = 6.dp),
                color = if (selected) Color.White else tcmTextSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}
