package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 分区小标题，下方一行提示文字 */
@Composable
internal fun MonitoringSubHeader(title: String, hint: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(hint, color = tcmTextSecondary, fontSize = 11.sp)
    }
}
