/*
 * Shows a journal screen where the user picks a mood, writes a diary entry and browses earlier
 * entries as cards. When a token is present, entries are loaded from, saved to and deleted on the
 * backend diary endpoints through BackendApiClient, and each reply is converted to JSON and mapped
 * into JournalEntry values. Without a token, sample entries are shown, and saves and deletes
 * change only the in-memory list. All screen state lives in JournalScreen and is passed down to
 * child composables as values and callbacks. The diary text and the saved flag are passed as state
 * holders, so the children can write them directly.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.bellavia.ring.data.JournalEntry
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.bgLight
import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary
import com.bellavia.ring.ui.theme.newPrimaryLight
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each option's first value is the id compared with selectedMood, and its emoji is what a new
 * entry stores. An id with no match falls back to a fixed default emoji in the screen.
 */
internal val MOODS = listOf(
    MoodOption("happy", "开心", "\uD83D\uDE0A", Color(0xFFDB2777), Color(0xFFFCE7F3)),
    MoodOption("low", "低落", "\uD83D\uDE14", Color(0xFFE11D48), Color(0xFFFFF1F2)),
    MoodOption("irritated", "烦躁", "\uD83D\uDCA2", Color(0xFFA21CAF), Color(0xFFFDF4FF)),
    MoodOption("tired", "疲惫", "\uD83E\uDD71", Color(0xFF78716C), Color(0xFFF5F5F4)),
)

@Composable
fun JournalScreen(token: String? = null) {
    // Remembered once, so the date stays fixed for as long as the screen stays composed, even
    // after the day changes.
    val todayDate = remember { LocalDate.now() }
    val scope = rememberCoroutineScope()
    var selectedMood by remember { mutableStateOf("happy") }
    // Kept as a state holder rather than only delegated, because the holder itself goes to
    // JournalDiaryInputItem, while diaryText reads and writes the same value here.
    val diaryTextState = remember { mutableStateOf("") }
    var diaryText by diaryTextState
    // The holder is passed to JournalEditor as isSaved, so the editor shares this flag with the
    // save handler that sets it to true.
    val isSavedState = remember { mutableStateOf(false) }
    var isSaved by isSavedState
    var isLoading by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(listOf<JournalEntry>()) }

    // Keyed on token, so the load reruns when the token changes, and a load still running for the
    // old token is cancelled.
    LaunchedEffect(token) {
        // Without a token, show sample entries instead of loading from the backend
        if (token == null) {
            history = listOf(
                JournalEntry("1", "3月5日", "\uD83D\uDE0A", "今天天气很好，心情也不错。"),
                JournalEntry("2", "3月4日", "\uD83E\uDD71", "工作有点忙，感觉很疲惫，早点休息吧。"),
                JournalEntry("3", "3月3日", "\uD83D\uDE14", "肚子有点不舒服，可能是快到经期了。"),
            )
            return@LaunchedEffect
        }
        try {
            val ledger = BackendApiClient.get(
                "/api/diary/entries",
                mapOf("entryType" to "journal", "limit" to "20"),
                token,
            )
            // Only a zero code with data can replace the list. Any other code, a missing or empty
            // list, or an exception leaves the current history unchanged.
            if (ledger.code == 0 && ledger.data != null) {
                // Serializing with Gson and parsing back turns the untyped data into a JSONObject
                // whose fields can be read by name. A missing field reads as an empty string
                // through optString.
                val json = JSONObject(Gson().toJson(ledger.data))
                val list = json.optJSONArray("list")
                if (list != null && list.length() > 0) {
                    val mapped = mutableListOf<JournalEntry>()
                    // Month and day are not zero-padded, so month 3, day 5 is shown as 3月5日.
                    val formatter = DateTimeFormatter.ofPattern("M月d日")
                    for (index in 0 until list.length()) {
                        val item = list.getJSONObject(index)
                        // Keep the raw date when it cannot be parsed
                        val rawDate = item.optString("entryDate")
                        val date = try {
                            LocalDate.parse(rawDate).format(formatter)
                        } catch (e: Exception) {
                            rawDate
                        }
                        // An entry whose moodEmoji is empty gets the same default emoji that the
                        // save paths use.
                        mapped.add(
                            JournalEntry(
                                id = item.optString("id"),
                                date = date,
                                moodEmoji = item.optString("moodEmoji").ifEmpty { "\uD83D\uDE0A" },
                                text = item.optString("content"),
                            ),
                        )
                    }
                    history = mapped
                }
            }
        } catch (e: Exception) {
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bgLight),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        item {
            SectionLabel("记录心情")
        }
        item {
            MoodSelector(selectedMood = selectedMood, onMoodChange = { selectedMood = it })
        }
        item {
            // The input writes into the shared diaryTextState, which JournalEditor also reads
            // through diaryText, so both always show the same text.
            with(JournalDiaryInputItem(diaryTextState)) { Content() }
        }
        item {
            SectionLabel("以往记录")
        }
        // Ids serve as lazy-list keys, so every entry in history needs a distinct id. The key also
        // keeps each card's delete toggle tied to its own entry when the list shifts. A delete
        // first removes the first element equal to the entry from the local list. The server call
        // then runs in the background, and if it fails, the removed entry is not put back.
        items(history, key = { it.id }) { entry ->
            JournalEntryCard(
                entry = entry,
                onDelete = {
                    val newList = history.toMutableList()
                    newList.remove(entry)
                    history = newList
                    // 登录时同时删除服务端记录
                    if (token != null) scope.launch { runCatching { BackendApiClient.delete("/api/diary/entries/${entry.id}", token) } }
                },
            )
        }
        // The placeholder row appears only when the list is empty, whether it was never loaded,
        // the server returned nothing, or every entry was deleted.
        if (history.isEmpty()) {
            item {
                Text(
                    text = "暂无以往记录",
                    color = inkColor.copy(alpha = 0.2f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            }
        }
        item {
            JournalEditor(
                text = diaryText,
                onTextChange = { diaryText = it },
                isLoading = isLoading,
                isSaved = isSavedState,
                onSave = {
                    if (token == null) {
                        // Without a token the entry exists only in memory and is lost when this
                        // screen leaves composition.
                        // One more than the largest id, so an id freed by a delete is not given again.
                        val newEntry = JournalEntry(
                            id = ((history.maxOfOrNull { it.id.toIntOrNull() ?: 0 } ?: 0) + 1).toString(),
                            date = todayDate.format(DateTimeFormatter.ofPattern("M月d日")),
                            moodEmoji = MOODS.find { it.id == selectedMood }?.emoji ?: "\uD83D\uDE0A",
                            text = diaryText,
                        )
                        // The new entry goes first, so the list stays newest first. For example,
                        // with ids 1, 2 and 3 present, the new id is 4; with an empty history, or
                        // only non-numeric ids, it is 1.
                        history = listOf(newEntry) + history
                        // The input and mood are reset to their defaults, and isSaved tells the
                        // editor that the save went through.
                        diaryText = ""
                        selectedMood = "happy"
                        isSaved = true
                        return@JournalEditor
                    }
                    scope.launch {
                        // isLoading is set before the request and cleared after it whatever the
                        // outcome, because runCatching absorbs any exception from the post.
                        isLoading = true
                        runCatching {
                            // entryDate is the remembered local date in ISO form, and createdAt is
                            // the current instant in UTC. The mood is sent as its id, not its
                            // emoji, and the text is taken as it stands when the request is built.
                            BackendApiClient.post(
                                "/api/diary/entries",
                                mapOf(
                                    "entryType" to "journal",
                                    "entryDate" to todayDate.toString(),
                                    "moodId" to selectedMood,
                                    "content" to diaryText,
                                    "createdAt" to Instant.now().toString(),
                                ),
                                token,
                            )
                        }.onSuccess { response ->
                            if (response.code == 0 && response.data != null) {
                                val item = JSONObject(Gson().toJson(response.data))
                                // The saved entry is built from the server's reply rather than the
                                // local input, so it carries the server id used as the list key.
                                // As in the loaded list, a date that is not ISO stays raw.
                                val rawDate = item.optString("entryDate")
                                history = listOf(
                                    JournalEntry(
                                        id = item.optString("id"),
                                        date = runCatching {
                                            LocalDate.parse(rawDate).format(DateTimeFormatter.ofPattern("M月d日"))
                                        }.getOrDefault(rawDate),
                                        moodEmoji = item.optString("moodEmoji").ifEmpty { "\uD83D\uDE0A" },
                                        text = item.optString("content"),
                                    ),
                                ) + history
                                // The input is cleared only on a zero code with data. A failed
                                // request or another code keeps the text and mood, so the user can
                                // save again.
                                diaryText = ""
                                selectedMood = "happy"
                                isSaved = true
                            }
                        }
                        isLoading = false
                    }
                },
                moodEmoji = MOODS.find { it.id == selectedMood }?.emoji ?: "\uD83D\uDE0A",
                todayDate = todayDate,
            )
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    // Renders a small tinted dot followed by a small bold uppercase-style label, used to head each
    // section of the list.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(newPrimary.copy(alpha = 0.4f)),
        )
        Text(
            text = text,
            color = inkColor.copy(alpha = 0.4f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
internal fun JournalEntryCard(entry: JournalEntry, onDelete: () -> Unit) {
    // Held per card and toggled by a tap anywhere on the card, so each card opens and closes its
    // own delete button.
    var showDelete by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clickable { showDelete = !showDelete },
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(newPrimaryLight.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = entry.moodEmoji, fontSize = 22.sp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = entry.date,
                        color = inkColor.copy(alpha = 0.3f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.5.sp,
                    )
                    // The delete button animates in only while the card is toggled open. Tapping
                    // it calls onDelete, which removes this entry from the list.
                    AnimatedVisibility(visible = showDelete) {
                        JournalEntryCardDeleteButton(onDelete = onDelete)
                    }
                }
                // Longer text is cut off after two lines; the full text is not shown anywhere on
                // the card.
                Text(
                    text = entry.text,
                    color = inkColor.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
