/*
 * Draws a one-row calendar legend: for each cycle phase, a 10dp dot in that phase's color followed
 * by its label in faded ink.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.CyclePhaseType
import com.bellavia.ring.ui.theme.inkColor

// 月历图例：各周期阶段的底色
internal val cyclePhaseLegend: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An explicit list fixes the order as menstrual, follicular, ovulation, luteal,
        // independent of enum declaration order; any other CyclePhaseType value gets no entry.
        listOf(CyclePhaseType.MENSTRUAL, CyclePhaseType.FOLLICULAR, CyclePhaseType.OVULATION, CyclePhaseType.LUTEAL).forEach { phase ->
            Box(Modifier.size(10.dp).background(Color(phase.color), CircleShape))
            // Labels use inkColor at 60% alpha and 10sp so they stay quieter than the dots.
            Text(phase.label, color = inkColor.copy(alpha = 0.6f), fontSize = 10.sp)
        }
    }
}
