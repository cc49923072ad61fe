/*
 * Shows a dialog listing the check-ins done on one date, given as IDs, with a close button that
 * calls onDismiss.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate

// 日历某日的打卡详情
@Composable
internal fun CheckinDayDialog(date: LocalDate, doneIds: Set<String>, tasks: List<WellnessTask>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("${date.monthValue}月${date.dayOfMonth}日 打卡") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // An empty set shows a placeholder line instead of an empty list.
                if (doneIds.isEmpty()) Text("当日暂无打卡", color = tcmTextSecondary, fontSize = 13.sp)
                // daily_checkin maps to a fixed label, other IDs to the matching task's title, and
                // an ID with no matching task is shown as the raw ID.
                doneIds.forEach { id ->
                    val title = if (id == "daily_checkin") "每日签到" else tasks.firstOrNull { it.id == id }?.title ?: id
                    Text("✓ $title", fontSize = 14.sp)
                }
            }
        },
    )
}
