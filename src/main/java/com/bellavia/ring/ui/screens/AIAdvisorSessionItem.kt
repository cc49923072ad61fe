/*
 * Draws one chat-session row in a lazy list and routes its two click targets into MutableState
 * holders owned by the caller. Tapping the row switches the current session, loads its messages
 * and closes the history panel. Tapping the cross removes the session locally and on the backend,
 * then refreshes the history list. If the deleted session was the open one, selection moves to the
 * first remaining session, or to a newly created one when none remain.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.ChatMessage
import com.bellavia.ring.data.ChatSession
import com.bellavia.ring.ui.theme.HealthPrimary
import com.bellavia.ring.ui.theme.HealthTextPrimary
import com.bellavia.ring.ui.theme.HealthTextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Row of the chat history list; the selected session is drawn fully opaque.
@Composable
fun LazyItemScope.AIAdvisorSessionItem(
    items: List<ChatSession>,
    index: Int,
    currentSessionId: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
    showHistory: MutableState<Boolean>,
    history: MutableState<List<ChatSession>>,
    backendSessionId: MutableState<String?>,
) {
    val session = items[index]
    val isSelected = session.id == currentSessionId.value
    // A new formatter is built on every recomposition; it prints month, day and 24-hour time, e.g.
    // "3月7日 09:05". session.timestamp is passed to Date(long), so it is read as epoch
    // milliseconds.
    val fmt = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable {
            currentSessionId.value = session.id
            // Messages are reloaded from the local store by id; a row tap leaves backendSessionId
            // unchanged.
            messages.value = getSessionMessages(session.id)
            showHistory.value = false
        },
        shape = RoundedCornerShape(16.dp),
        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width left over, so the delete cross stays
            // at the row's end and long titles are cut to one ellipsized line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = session.title,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                    color = if (isSelected) HealthPrimary else HealthTextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = fmt.format(Date(session.timestamp)),
                    fontSize = 12.sp,
                    color = HealthTextSecondary,
                )
            }
            // Delete button
            Text(
                text = "✕",
                fontSize = 12.sp,
                color = HealthTextSecondary,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clickable {
                        // Delete locally
                        deleteSessionLocally(session.id)
                        // Clean up local messages
                        removeMessagesForSession(session.id)
                        // Delete on backend
                        backendDeleteSession(session.id) { ok ->
                            if (ok) {
                                // Only success is logged. The local deletion and the state updates
                                // below run at once, without waiting for this callback.
                                android.util.Log.d("AIAdvisor", "Backend: session ${session.id} deleted")
                            }
                        }
                        history.value = getLocalSessions()
                        // The selection changes only when the deleted row was the open session;
                        // deleting any other row leaves the current conversation as it is.
                        if (currentSessionId.value == session.id) {
                            val alive = getLocalSessions()
                            if (alive.isNotEmpty()) {
                                currentSessionId.value = alive.first().id
                                messages.value = getSessionMessages(alive.first().id)
                            } else {
                                // With no sessions left, a fresh one is created. If
                                // createNewSession returns null, the id falls back to an empty
                                // string. backendSessionId is reset only in this branch.
                                val newSess = createNewSession()
                                currentSessionId.value = newSess?.id ?: ""
                                messages.value = getSessionMessages(currentSessionId.value)
                                backendSessionId.value = null
                            }
                        }
                    },
            )
        }
    }
}
