package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.ChatMessage
import com.bellavia.ring.data.ChatSession
import com.bellavia.ring.data.MockData
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 顾问品牌色
internal val Brand = primary

// 本地会话列表（最新在前）与各会话消息
private val localSessions = mutableListOf<ChatSession>()
private val localMessages = mutableMapOf<String, List<ChatMessage>>()

/** 本地会话 id → 后端会话 id，后端建立会话后由 AIAdvisorScreen 记下 */
internal val backendSessionIds = mutableMapOf<String, String>()

/** 后端删除会话所用的登录 token，由 AIAdvisorScreen 设置 */
internal var advisorToken: String? = null

internal fun getLocalSessions(): List<ChatSession> = localSessions.toList()

/** AIAdvisorScreen 的会话列表（连同各会话消息）存为本地会话，删除一行后列表据此刷新 */
internal fun keepLocalSessions(sessions: List<ChatSession>) {
    localSessions.clear()
    localSessions.addAll(sessions)
    sessions.forEach { if (it.messages.isNotEmpty()) localMessages[it.id] = it.messages }
}

internal fun getSessionMessages(sessionId: String): List<ChatMessage> =
    localMessages[sessionId] ?: listOf(MockData.initialAIMessage)

internal fun createNewSession(): ChatSession? {
    val session = ChatSession(System.currentTimeMillis().toString(), "新咨询", System.currentTimeMillis(), emptyList())
    localSessions.add(0, session)
    return session
}

internal fun deleteSessionLocally(sessionId: String) {
    localSessions.removeAll { it.id == sessionId }
}

internal fun removeMessagesForSession(sessionId: String) {
    localMessages.remove(sessionId)
}

internal fun backendDeleteSession(sessionId: String, onResult: (Boolean) -> Unit) {
    val token = advisorToken ?: return onResult(false)
    CoroutineScope(Dispatchers.IO).launch {
        onResult(BackendApiClient.delete("/api/chat/sessions/${backendSessionIds[sessionId] ?: sessionId}", token).code == 0)
    }
}

internal fun startNewChat(
    messages: MutableState<List<ChatMessage>>,
    currentSessionId: MutableState<String>,
    backendSessionId: MutableState<String?>,
    showHistory: MutableState<Boolean>,
) {
    messages.value = listOf(MockData.initialAIMessage)
    currentSessionId.value = System.currentTimeMillis().toString()
    backendSessionId.value = null
    showHistory.value = false
}

internal fun openHistorySession(
    session: ChatSession,
    messages: MutableState<List<ChatMessage>>,
    currentSessionId: MutableState<String>,
    backendSessionId: MutableState<String?>,
    showHistory: MutableState<Boolean>,
) {
    messages.value = session.messages.ifEmpty { getSessionMessages(session.id) }
    currentSessionId.value = session.id
    backendSessionId.value = backendSessionIds[session.id] ?: session.id
    showHistory.value = false
}

@Composable
internal fun HistorySessionItem(session: ChatSession, currentSessionId: String, onClick: () -> Unit) {
    val isActive = session.id == currentSessionId
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (isActive) Brand else Color.White,
    ) {
        Text(
            session.title,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = if (isActive) Color.White else Slate800,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}
