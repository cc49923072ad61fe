/*
 * Shows the name of the phase in `cycleInfo` as a small, padded, medium-weight label, with its
 * text colour picked from that phase by `phaseTextColor`.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.CycleInfo

@Composable
internal fun CycleInfoPhaseLabel(cycleInfo: CycleInfo) {
    Text(
        text = cycleInfo.phase.label,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = phaseTextColor(cycleInfo.phase),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
