package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.inkColor

// 排卵预测卡的一行：左标签，右数值
@Composable
internal fun OvulationInfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = inkColor.copy(alpha = 0.5f), fontSize = 13.sp)
        Text(value, color = inkColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
