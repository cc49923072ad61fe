package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content for a single wellness task: title and tag, description, points and the complete/undo button
@Composable
internal fun ColumnScope.WellnessTaskCardContent(
    task: WellnessTask,
    isCompleted: Boolean,
    token: String?,
    today: LocalDate,
    scope: CoroutineScope,
    completedTaskIds: MutableState<Set<String>>,
    moonPoints: MutableState<Int>
) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the title take the leftover width, so a long title shrinks
                    // instead of pushing the tag badge off the row.
                    Text(
                        text = task.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isCompleted) TcmTextSecondary else TcmTextPrimary,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Tag badge
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = tagColor(task.tag).copy(alpha = 0.15f)
                    ) {
                        Text(
                            text = task.tag,
                            fontSize = 11.sp,
                            color = tagColor(task.tag),
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = task.description,
                    fontSize = 13.sp,
                    color = TcmTextSecondary,
                    lineHeight = 18.sp
                )

                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "🌙 +${task.moonPoints} 月华值",
                        fontSize = 13.sp,
                        color = TcmTextSecondary,
                        fontWeight = FontWeight.Medium
                    )

                    // isCompleted comes from the caller, so which button shows depends on state
                    // outside this card, not on the local set updated below.
                    if (isCompleted) {
                        // Undo path. A missing or blank token makes the tap do nothing. Otherwise
                        // the id is removed and saved locally before any request, so the card
                        // flips back at once without waiting for the server.
                        OutlinedButton(
                            onClick = {
                                if (token.isNullOrBlank()) return@OutlinedButton
                                val taskId = task.id
                                val dateStr = today.toString()
                                completedTaskIds.value = completedTaskIds.value - taskId
                                saveTodayCompletedIds(today, completedTaskIds.value)
                                scope.launch {
                                    // Any failure is swallowed and the local removal is never
                                    // rolled back, so local state can differ from the server until
                                    // the next successful refresh.
                                    try {
                                        val api = RingApiClient()
                                        val result = api.completeWellnessTask(
                                            authToken = token,
                                            taskId = taskId,
                                            date = dateStr,
                                            completed = false
                                        )
                                        // The total is replaced by the server's figure only on
                                        // success. On failure the points stay as they were.
                                        if (result.success) {
                                            moonPoints.value = result.moonPoints
                                        }
                                        // 从服务器刷新候选池，确保状态一致
                                        try {
                                            val status = api.getWellnessTaskStatus(token, dateStr)
                                            if (status.success) {
                                                // The refreshed set is the union of the server's
                                                // completed ids and the ids stored locally for
                                                // today, so ids kept only on this device survive.
                                                // For example, server {a} and local {b} give {a, b}.
                                                // Because the undo saved its removal before this
                                                // read, the local half no longer holds the undone
                                                // id.
                                                val completedIds = status.tasks.filter { it.completed }.map { it.id }.toSet() +
                                                    getCompletedIdsForDate(today)
                                                completedTaskIds.value = completedIds
                                                saveTodayCompletedIds(today, completedIds)
                                            }
                                        } catch (_: Exception) {}
                                    } catch (_: Exception) {
                                        // 静默处理取消错误
                                    }
                                }
                            },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, TagColorLight),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text("已完成 ✕", fontSize = 13.sp, color = TcmTextSecondary)
                        }
                    } else {
                        // Complete path. A missing or blank token skips everything, including
                        // analytics. Otherwise the task id is added, plus "daily_checkin" on the
                        // first completion of the day, and saved before any request. For example,
                        // {} becomes {taskId, daily_checkin}.
                        Button(
                            onClick = {
                                if (token.isNullOrBlank()) return@Button
                                val taskId = task.id
                                val dateStr = today.toString()
                                AnalyticsTracker.track(
                                    "task_complete", "Wellness", "完成养生任务",
                                    mapOf("taskId" to taskId, "taskTitle" to task.title, "tag" to task.tag, "moonPoints" to task.moonPoints)
                                )
                                val needCheckin = !completedTaskIds.value.contains("daily_checkin")
                                completedTaskIds.value = completedTaskIds.value + taskId + (if (needCheckin) setOf("daily_checkin") else emptySet())
                                saveTodayCompletedIds(today, completedTaskIds.value)
                                scope.launch {
                                    try {
                                        val api = RingApiClient()
                                        // Any failure from here on is swallowed, so the optimistic
                                        // ids stay in place and nothing is reverted.
                                        val result = api.completeWellnessTask(
                                            authToken = token,
                                            taskId = taskId,
                                            date = dateStr,
                                            completed = true
                                        )
                                        // The total is taken from the server only on success. The
                                        // local +points shown on the card is never added to it
                                        // here.
                                        if (result.success) {
                                            moonPoints.value = result.moonPoints
                                        }
                                        // 自动签到：第一次完成任务时自动签到（同步等待完成）
                                        if (needCheckin) {
                                            // needCheckin was read before the local update, so it
                                            // reflects the state before this tap. A failed
                                            // check-in is ignored and does not stop the refresh
                                            // below.
                                            try {
                                                api.doCheckin(token, dateStr)
                                                AnalyticsTracker.track("auto_checkin", "Checkin", "完成任务自动签到")
                                            } catch (_: Exception) {}
                                        }
                                        // 从服务器刷新候选池，确保状态一致
                                        try {
                                            val status = api.getWellnessTaskStatus(token, dateStr)
                                            if (status.success) {
                                                // The refresh merges the server's completed ids with
                                                // local ones, so the locally added "daily_checkin"
                                                // and task id remain even when the server status
                                                // does not list them.
                                                val completedIds = status.tasks.filter { it.completed }.map { it.id }.toSet() +
                                                    getCompletedIdsForDate(today)
                                                completedTaskIds.value = completedIds
                                                saveTodayCompletedIds(today, completedIds)
                                            }
                                        } catch (_: Exception) {}
                                    } catch (_: Exception) {
                                        // 静默处理完成错误
                                    }
                                }
                            },
                            shape = RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = TcmPrimary),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text(task.buttonLabel, fontSize = 13.sp, color = Color.White)
                        }
                    }
                }
            }
}
