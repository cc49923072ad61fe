/*
 * Renders one wellness task inside a card and turns taps into immediate local state changes. Both
 * buttons change the shared completedTaskIds state, save it with saveTodayCompletedIds for the
 * given day, and only then launch the network call in the caller's scope, so the local update
 * always comes before the request. moonPoints is not changed here; it is only passed to the
 * launched call. Which button appears depends on the isCompleted flag passed in by the caller, not
 * on this function reading completedTaskIds.
 */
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
                    // The weight of 1f gives the title whatever width the spacer and badge leave,
                    // so a long title takes less room instead of pushing the badge off the row. A
                    // completed task's title switches to the secondary text color.
                    Text(
                        text = task.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isCompleted) TcmTextSecondary else TcmTextPrimary,
                        modifier = Modifier.weight(1f)
                    )
                    // Keeps an 8dp gap between the title and the badge even when the title takes
                    // up all of its width.
                    Spacer(modifier = Modifier.width(8.dp))
                    // Tag badge
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = tagColor(task.tag).copy(alpha = 0.15f)
                    ) {
                        // The badge text uses the full tag color, while the surface behind it uses
                        // the same color at 15% alpha, so both come from the one tag value.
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
                // SpaceBetween puts the points label at the left edge and the button at the right
                // edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the task's points as they are, so moonPoints = 10 renders as "🌙 +10
                    // 月华值".
                    Text(
                        text = "🌙 +${task.moonPoints} 月华值",
                        fontSize = 13.sp,
                        color = TcmTextSecondary,
                        fontWeight = FontWeight.Medium
                    )

                    // The branch follows the isCompleted parameter, so after a tap the other
                    // button appears only once the caller recomposes this card with the new flag.
                    if (isCompleted) {
                        // Undo path. A missing or blank token makes the tap do nothing. Otherwise
                        // the id is removed and saved locally before the request, so the card
                        // flips back at once without waiting for the server.
                        OutlinedButton(
                            onClick = {
                                if (token.isNullOrBlank()) return@OutlinedButton
                                val taskId = task.id
                                val dateStr = today.toString()
                                completedTaskIds.value = completedTaskIds.value - taskId
                                saveTodayCompletedIds(today, completedTaskIds.value)
                                // The server answer sets the points; a rejected undo puts the id back.
                                scope.launch {
                                    // After the isNullOrBlank check, token is smart-cast to String
                                    // here. dateStr and taskId were captured when the tap
                                    // happened, and dateStr uses the ISO yyyy-MM-dd form of
                                    // LocalDate.toString.
                                    uncheckWellnessTask(dateStr, taskId, token, today, moonPoints, completedTaskIds)
                                }
                            },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, TagColorLight),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text("已完成 ✕", fontSize = 13.sp, color = TcmTextSecondary)
                        }
                    } else {
                        // Complete path. The analytics event is sent before any state changes, so
                        // it is recorded even if the server later rejects the request. needCheckin
                        // is read before the set is updated. For example, {} becomes {taskId,
                        // "daily_checkin"} with needCheckin true, and {"a", "daily_checkin"}
                        // becomes {"a", "daily_checkin", "b"} with needCheckin false. Because the
                        // set ignores duplicates, adding an id that is already present changes
                        // nothing.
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
                                // 自动签到：第一次完成任务时自动签到；服务端拒绝时回滚本地标记
                                scope.launch {
                                    // needCheckin is passed on because it is the only record of
                                    // whether this tap was the one that added the "daily_checkin"
                                    // mark.
                                    checkWellnessTask(dateStr, taskId, token, needCheckin, today, moonPoints, completedTaskIds)
                                }
                            },
                            shape = RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = TcmPrimary),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            // The label comes from the task itself, shown as white text on the
                            // TcmPrimary container color set above.
                            Text(task.buttonLabel, fontSize = 13.sp, color = Color.White)
                        }
                    }
                }
            }
}
