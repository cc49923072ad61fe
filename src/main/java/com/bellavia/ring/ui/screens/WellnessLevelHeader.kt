/*
 * Renders one header row with today's "completed / total" task count on the left and a level label
 * on the right. When a syndrome is active and has tasks, both counts come from that syndrome's
 * task list. Otherwise the completed count is todayCompleted and the total is 0. The label is
 * shown only when levelText returns a non-empty string.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
fun LazyItemScope.WellnessLevelHeader(
    todayCompleted: Int,
    activeSyndrome: String?,
    syndromeTasks: MutableState<List<WellnessTask>>,
    completedTaskIds: MutableState<Set<String>>
) {
    // The label is always derived from todayCompleted, even when the displayed count comes from
    // the syndrome tasks, so the two can differ.
    val levelText = levelText(todayCompleted)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // If the syndrome is null or its list is empty, the total is 0 and the row reads
        // "todayCompleted / 0". A syndrome with 4 tasks gives a total of 4.
        val total = if (activeSyndrome != null && syndromeTasks.value.isNotEmpty()) syndromeTasks.value.size else 0
        val completed = if (activeSyndrome != null && syndromeTasks.value.isNotEmpty()) {
            // Only completed ids that match a syndrome task are counted, so completions of other
            // tasks are excluded. For example, completed {a, b, x} against tasks {a, b, c} gives 2
            // / 3.
            completedTaskIds.value.count { id ->
                syndromeTasks.value.any { it.id == id }
            }
        } else todayCompleted

        Text(
            "今日完成 $completed / $total 项",
            color = tcmTextSecondary,
            fontSize = 13.sp
        )
        if (levelText.isNotEmpty()) {
            Text(
                levelText,
                color = tcmPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
