/*
 * Lays out one CycleInfo as a card body: a colored phase chip beside the cycle-day count, then the
 * predicted next period with its day countdown and the predicted ovulation date. It only reads
 * CycleInfo fields, and both dates are formatted through toChineseMonthDay.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.CycleInfo
import com.bellavia.ring.data.toChineseMonthDay
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

// 周期信息：当前阶段、周期第几天、下次月经与排卵日预测
@Composable
internal fun CycleInfoCardContent(cycleInfo: CycleInfo) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The chip background is built from the phase's own color value, the same source the
            // phase legend uses, so card and legend match.
            Surface(shape = RoundedCornerShape(12.dp), color = Color(cycleInfo.phase.color)) { CycleInfoPhaseLabel(cycleInfo) }
            Text("周期第 ${cycleInfo.cycleDay} 天", color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // With daysUntilNextPeriod = 5 the line ends in "（5 天后）"; the count is printed as given,
        // with no clamp for zero or negative values.
        Text(
            "预计下次月经 ${cycleInfo.nextPeriodDate.toChineseMonthDay()}（${cycleInfo.daysUntilNextPeriod} 天后）",
            color = tcmTextSecondary, fontSize = 13.sp,
        )
        Text("预计排卵日 ${cycleInfo.ovulationDate.toChineseMonthDay()}", color = tcmTextSecondary, fontSize = 13.sp)
    }
}
