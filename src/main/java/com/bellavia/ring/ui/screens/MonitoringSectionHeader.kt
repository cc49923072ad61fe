/*
 * Draws the fixed title and subtitle that open the section of the monitoring list combining the
 * current shichen with ring data.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 监测页「此刻身体」分区标题 */
@Composable
internal fun MonitoringSectionHeader(modifier: Modifier = Modifier) {
    // The modifier goes on the column, so callers control the padding and placement of both lines.
    Column(modifier) {
        Text("此刻身体", color = tcmTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("结合当前时辰与指环数据的身体小结", color = tcmTextSecondary, fontSize = 12.sp)
    }
}
