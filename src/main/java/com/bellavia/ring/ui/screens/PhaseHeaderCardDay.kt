/*
 * Renders the day-in-phase as 第N天 in the given phase colour with small padding; for example,
 * dayInPhase 3 gives 第3天.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 阶段天数徽章文字
@Composable
internal fun PhaseHeaderCardDay(
    dayInPhase: Int,
    phaseColor: Color,
) {
    // The number is inserted as is, so zero or negative values print unchanged.
    Text(
        text = "第${dayInPhase}天",
        modifier =
            Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp,
            ),
        color = phaseColor,
        fontSize = 10.sp,
    )
}
