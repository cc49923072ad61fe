package com.bellavia.ring

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary

/** 同步结束后的健康提醒对话框内容：逐条列出提醒，点“我知道了”关闭。 */
@Composable
internal fun AlertsContent(scrollState: ScrollState, dismiss: () -> Unit, alerts: List<String>) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("健康提醒", color = TcmTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Column(
            modifier = Modifier.heightIn(max = 320.dp).verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            alerts.forEach { Text(it, color = TcmTextPrimary, fontSize = 14.sp, lineHeight = 21.sp) }
        }
        TextButton(onClick = dismiss, modifier = Modifier.align(Alignment.End)) {
            Text("我知道了", color = TcmPrimary, fontWeight = FontWeight.Bold)
        }
    }
}
