/*
 * Builds the ovulation prediction card body: a bolt-icon caption, then three OvulationInfoRow
 * calls whose second argument is derived from the two MutableState strings. An empty string in
 * either state stands for missing data and selects a fallback text. As a ColumnScope extension, it
 * can only be called inside a Column-like scope.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary

// ═════════════════════════════════════════════════════════════════════════════
// 排卵预测卡
// ═════════════════════════════════════════════════════════════════════════════

@Composable
internal fun ColumnScope.OvulationPredictionSection(
    predWindowStr: MutableState<String>,
    predOvDayStr: MutableState<String>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.ElectricBolt,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = newPrimary,
            )
            Text(
                text = "排卵预测",
                color = inkColor.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        // This row depends on predWindowStr, not on any ovulation level: any non-empty window
        // gives the fixed text 高 / 中 / 低, an empty one gives 暂无数据.
        OvulationInfoRow(
            "排卵期：",
            if (predWindowStr.value.isNotEmpty()) {
                "高 / 中 / 低"
            } else {
                "暂无数据"
            },
        )
        OvulationInfoRow(
            "排卵窗口：",
            predWindowStr.value.ifEmpty {
                "—"
            },
        )
        // For an empty predOvDayStr the ±1–2 day suffix is dropped and only the dash shows.
        OvulationInfoRow(
            "预计排卵日",
            if (predOvDayStr.value.isNotEmpty()) {
                "${predOvDayStr.value}（±1–2天）"
            } else {
                "—"
            },
        )
    }
}
