/*
 * Renders the save area of today's journal entry: a date and mood line and a full-width save
 * button. The button is enabled only for non-blank text while no save is running, and turns green
 * while isSaved is true. While isSaved is true, a launched effect hands the same state to
 * resetSavedAfterDelay, which is expected to set it back.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary
import java.time.LocalDate

// 今日手帐的保存区：日期与心情，保存按钮（需有文字且不在保存中），保存后 2 秒恢复
@Composable
internal fun JournalEditor(
    text: String,
    onTextChange: (String) -> Unit,
    isLoading: Boolean,
    isSaved: MutableState<Boolean>,
    onSave: () -> Unit,
    moodEmoji: String,
    todayDate: LocalDate,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // monthValue and dayOfMonth are not zero-padded, so the fifth day of the third month shows
        // as 3月5日.
        Text("${todayDate.monthValue}月${todayDate.dayOfMonth}日 $moodEmoji", color = inkColor.copy(alpha = 0.4f), fontSize = 12.sp)
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            enabled = text.isNotBlank() && !isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isSaved.value) Color(0xFF10B981) else newPrimary,
                disabledContainerColor = Color(0xFFD6D3D1)
            ),
        ) {
            with(SaveButtonLabel(isSaved)) { Content() }
        }
    }
    // The effect exists only while isSaved is true and is keyed on that value, so each switch to
    // true launches one reset; once it turns false the effect leaves composition and is cancelled.
    if (isSaved.value) {
        LaunchedEffect(isSaved.value) { resetSavedAfterDelay(isSaved) }
    }
}
