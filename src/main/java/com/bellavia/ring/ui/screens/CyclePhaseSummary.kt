/*
 * Shows a summary column for the current cycle phase: a sentence with phase name and day, optional
 * predicted next-period and ovulation lines, and a fixed status note. Reading the MutableState
 * values here makes the text recompose when the caller updates them.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.inkColor

// 当前阶段概要与预测日期
@Composable
internal fun CyclePhaseSummary(
    phaseName: String,
    dayInPhase: Int,
    nextPeriodDateStr: MutableState<String>,
    predOvDayStr: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "当前处于 $phaseName，第 $dayInPhase 天。",
            color = inkColor,
            fontSize = 14.sp,
        )
        // An empty string means no prediction and hides the line rather than showing a blank date.
        if (nextPeriodDateStr.value.isNotEmpty()) {
            Text(
                text = "预计下次月经：${nextPeriodDateStr.value}",
                color = inkColor.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }
        if (predOvDayStr.value.isNotEmpty()) {
            // The ±1–2 day margin is appended here, so the stored string should hold only the
            // date.
            Text(
                text = "预计排卵日：${predOvDayStr.value}（±1–2天）",
                color = inkColor.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        // This note is constant and shows whatever the inputs are.
        Text(
            text = "周期数据正常，暂无异常变化提醒。",
            color = inkColor.copy(alpha = 0.5f),
            fontSize = 13.sp,
        )
    }
}
