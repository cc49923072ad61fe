/*
 * Renders a session-history panel: a header row with a button that starts a new chat, followed by
 * either an empty-state placeholder or a lazy list of saved sessions. The class keeps no state of
 * its own. It holds five MutableState holders passed in by the caller and hands them to
 * startNewChat and openHistorySession, which can change the conversation, the session ids and the
 * history visibility flag that other composables also read. Reading history.value and
 * currentSessionId.value during composition makes the panel recompose whenever either one changes.
 * invoke is a composable, so it can only be called from inside a composition.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.ChatMessage
import com.bellavia.ring.data.ChatSession

/**
 * Each holder is shared with the caller, so a write made by the helpers called below is seen by
 * anything else reading the same state.
 */
private class AIAdvisorScreenContent(
    private val messages: MutableState<List<ChatMessage>>,
    private val currentSessionId: MutableState<String>,
    private val backendSessionId: MutableState<String?>,
    private val showHistory: MutableState<Boolean>,
    private val history: MutableState<List<ChatSession>>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "咨询历史",
                    color = Slate400,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                )
                // The lambda is built once for this call site and reused on recomposition, so
                // TextButton always receives the same onClick. Because it captures the state
                // holders rather than their values, it still acts on the current state when
                // clicked.
                val onNewChat = remember {
                    { startNewChat(messages = messages, currentSessionId = currentSessionId, backendSessionId = backendSessionId, showHistory = showHistory) }
                }
                TextButton(
                    onClick = onNewChat,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        text = "+ 开启新对话",
                        color = Brand,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-0.5).sp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // This read subscribes the panel to history. When the list goes from empty to
            // non-empty, or back, the panel recomposes and swaps branches. In the empty branch,
            // the Box fills the space left below the header, and its 80 dp vertical padding pushes
            // the centred icon and caption away from the header.
            if (history.value.isEmpty()) {
                // Empty state shown when there are no saved sessions
                Box(
                    modifier = Modifier.fillMaxSize().padding(vertical = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The icon is decorative, so its null contentDescription keeps
                        // accessibility services from announcing it.
                        Icon(
                            imageVector = Icons.Default.ChatBubbleOutline,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = Stone300,
                        )
                        Text(
                            text = "暂无历史咨询",
                            color = Slate500.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                        )
                    }
                }
            } else {
                // Only the rows that are visible get composed. That keeps a long history from
                // composing every session at once.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rows are identified by their position, because no key is given. Every row
                    // gets the current currentSessionId value and its own click lambda, which
                    // passes that row's session together with all the shared holders to
                    // openHistorySession. A change to the active session id therefore recomposes
                    // the visible rows.
                    items(history.value) { session ->
                        HistorySessionItem(
                            session = session,
                            currentSessionId = currentSessionId.value,
                            onClick = {
                                openHistorySession(
                                    session = session,
                                    messages = messages,
                                    currentSessionId = currentSessionId,
                                    backendSessionId = backendSessionId,
                                    showHistory = showHistory,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
