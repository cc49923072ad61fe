/*
 * Draws a single wellness task as a white, rounded, bordered card and dims it to 85% opacity once
 * the task's id is in the completed set. The inner layout is handed to WellnessTaskCardContent.
 * The same completion set, moon points, token, date and coroutine scope are passed straight
 * through, so the content can change the state this card reads.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.ui.theme.tcmDivider

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.WellnessTaskCard(
    task: WellnessTask,
    completedTaskIds: MutableState<Set<String>>,
    token: String?,
    today: LocalDate,
    scope: CoroutineScope,
    moonPoints: MutableState<Int>
) {
    // Reading completedTaskIds.value here ties the card's recomposition to that set. As a result,
    // the dimming follows completion changes.
    val isCompleted = task.id in completedTaskIds.value

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .alpha(if (isCompleted) 0.85f else 1f),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(0.5.dp, tcmDivider)
    ) {
        // isCompleted is computed once and shared, so the card's alpha and its content always
        // agree on the task's state.
        WellnessTaskCardContent(
            task = task,
            isCompleted = isCompleted,
            token = token,
            today = today,
            scope = scope,
            completedTaskIds = completedTaskIds,
            moonPoints = moonPoints
        )
    }
}
