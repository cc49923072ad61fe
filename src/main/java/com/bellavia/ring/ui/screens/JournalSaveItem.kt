/*
 * Draws the journal save button in a lazy list and handles a save. A save builds an entry from the
 * typed text, the selected mood and today's date, puts it first in the shared history, clears the
 * text and sets the saved flag. When a token exists, it then launches a background sync in the
 * supplied scope. The saved flag drives the button colour and label, and while it is true an
 * effect hands it to a delayed reset.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.JournalEntry
import com.bellavia.ring.ui.theme.newPrimary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JournalSaveItem(
    private val diaryText: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val isSaved: MutableState<Boolean>,
    private val today: LocalDate,
    private val token: String?,
    private val scope: CoroutineScope,
    private val selectedMood: MutableState<String>,
    private val history: MutableState<List<JournalEntry>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(8.dp))
        // 保存按钮
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The button is disabled while the text is blank or isLoading is true, and the click
            // handler checks for blank text again.
            Button(
                onClick = {
                    if (diaryText.value.isNotBlank()) {
                        // An unknown mood id falls back to a smiley emoji and uses the raw id as
                        // its label; for example, "calm" missing from MOODS gives 😊 and "calm".
                        val moodOpt = MOODS.find { it.id == selectedMood.value }
                        val moodEmoji = moodOpt?.emoji ?: "😊"
                        val moodLabel = moodOpt?.label ?: selectedMood.value

                        AnalyticsTracker.track(
                            "journal_save", "Journal", "保存日记",
                            mapOf("mood" to moodLabel, "textLen" to diaryText.value.length)
                        )

                        // The shown date is an unpadded month and day with Chinese markers, while
                        // dateIso is the ISO yyyy-MM-dd form and goes only to the sync call.
                        val jDate = today.format(DateTimeFormatter.ofPattern("M月d日"))
                        val dateIso = today.toString()
                        val entry = JournalEntry(
                            id = System.currentTimeMillis().toString(),
                            date = jDate,
                            moodEmoji = moodEmoji,
                            text = diaryText.value
                        )
                        // Prepending builds a new list, so the newest entry comes first; this and
                        // the two steps below happen before and apart from any sync.
                        history.value = listOf(entry) + history.value
                        diaryText.value = ""
                        isSaved.value = true

                        // 仅在有 token 时后台同步
                        val jwt = token
                        // Without a token the entry stays local, and the coroutine captures the
                        // non-null copy.
                        if (jwt != null) {
                            scope.launch {
                                saveJournalEntry(
                                    todayStr = dateIso,
                                    moodLabel = moodLabel,
                                    moodEmoji = moodEmoji,
                                    newEntry = entry,
                                    token = jwt
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                enabled = diaryText.value.isNotBlank() && !isLoading.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSaved.value) Color(0xFF10B981) else newPrimary,
                    disabledContainerColor = Color(0xFFD6D3D1)
                ),
            ) {
                with(SaveButtonLabel(isSaved)) { Content() }
            }
        }

        // The key is always true inside this branch, so the effect starts on entry, is cancelled
        // when isSaved turns false, and another save while still true does not restart it.
        if (isSaved.value) {
            LaunchedEffect(isSaved.value) {
                resetSavedAfterDelay(isSaved = isSaved)
            }
        }
    }
}
