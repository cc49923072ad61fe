/*
 * Runs a chat screen with an advisor whose replies come from MockData.getMockResponse after a
 * random pause. When a token is given, it also posts each question and reply to the backend.
 * Remembered state holds the open chat, the history, the local and backend session ids, and the
 * loading flags. sendMessage appends the question, then starts a coroutine that creates a backend
 * session on the first send, waits, shows the reply and stores the chat through saveSession. A
 * panel slides over the message list to show that history, and the footer holds suggested
 * questions, a doctor hand-off button and the input row.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.ChatMessage
import com.bellavia.ring.data.ChatSession
import com.bellavia.ring.data.MessageRole
import com.bellavia.ring.data.MockData
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.primary
import com.bellavia.ring.ui.theme.warmBeige
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Slate400 to Slate800 are internal so other files in the package can use them; Slate900 stays
 * private to this file.
 */
internal val Slate400 = Color(0xFF94A3B8)
internal val Slate500 = Color(0xFF64748B)
internal val Slate700 = Color(0xFF334155)
internal val Slate800 = Color(0xFF1E293B)
private val Slate900 = Color(0xFF0F172A)

@Composable
fun AIAdvisorScreen(
    onClose: () -> Unit,
    token: String? = null,
    onOpenDoctorChat: ((sessionId: String) -> Unit)? = null
) {
    // Several states are kept both as holder objects and as delegated vars because
    // AIAdvisorSessionItem receives the holders themselves, so a history row can change the open
    // chat, the history list, the panel flag and the backend id directly.
    val messagesState = remember { mutableStateOf(listOf(MockData.initialAIMessage)) }
    var messages by messagesState
    val chatHistoryState = remember { mutableStateOf(emptyList<ChatSession>()) }
    var chatHistory by chatHistoryState
    // The local chat id is the creation time in milliseconds and keys the history and
    // backendSessionIds. backendSessionId is the server's id and stays null until a send creates a
    // server session.
    val currentSessionIdState = remember { mutableStateOf(System.currentTimeMillis().toString()) }
    var currentSessionId by currentSessionIdState
    val backendSessionIdState = remember { mutableStateOf<String?>(null) }
    var backendSessionId by backendSessionIdState
    var input by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    val showHistoryState = remember { mutableStateOf(false) }
    var showHistory by showHistoryState
    var openingDoctorChat by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Keyed on token, so the remote session list is fetched again whenever the token changes. With
    // a null token the effect only stores it in advisorToken and stops.
    LaunchedEffect(token) {
        advisorToken = token
        val t = token ?: return@LaunchedEffect
        try {
            val resp = BackendApiClient.get("/api/chat/sessions", mapOf("limit" to "20"), t)
            if (resp.code == 0 && resp.data != null) {
                // resp.data is serialized with Gson and parsed again with org.json so the "list"
                // array and its fields can be read by key.
                val jsonStr = Gson().toJson(resp.data)
                val obj = JSONObject(jsonStr)
                val arr = obj.optJSONArray("list")
                // An absent or empty list leaves the current history untouched; only a non-empty
                // list replaces it.
                if (arr != null && arr.length() > 0) {
                    val sessions = mutableListOf<ChatSession>()
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        // Remote sessions carry no messages and take the fetch time as their
                        // timestamp, and a missing title falls back to the default title.
                        sessions.add(
                            ChatSession(
                                id = item.optString("id"),
                                title = item.optString("title", "新咨询"),
                                timestamp = System.currentTimeMillis(),
                                messages = emptyList()
                            )
                        )
                    }
                    chatHistory = sessions
                    keepLocalSessions(sessions)
                }
            }
        } catch (_: Exception) {}
    }

    // Scrolls to the last row. The loading bubble sits after the messages, so 3 messages while
    // loading target index 3 and 3 messages when idle target index 2.
    LaunchedEffect(messages.size, isLoading) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1 + (if (isLoading) 1 else 0))
        }
    }

    // A new time-based id separates this chat from saved ones. Clearing backendSessionId makes the
    // next send create a fresh server session.
    fun startNewChat() {
        messages = listOf(MockData.initialAIMessage)
        currentSessionId = System.currentTimeMillis().toString()
        backendSessionId = null
        showHistory = false
    }

    // Sessions read from the server hold an empty message list, so opening one of them shows no
    // messages and the scroll effect skips scrolling.
    fun loadSession(session: ChatSession) {
        messages = session.messages
        currentSessionId = session.id
        showHistory = false
    }

    // A chat holding one message or fewer, such as only the greeting, is not stored.
    fun saveSession(sessionId: String, sessionMessages: List<ChatMessage>) {
        if (sessionMessages.size <= 1) return
        val firstUserMsg = sessionMessages.firstOrNull { it.role == MessageRole.USER }
        val title = firstUserMsg?.text ?: "新咨询"
        // The title is the first user question cut to 15 characters plus "...", so a 20-character
        // question keeps its first 15. With no user message it falls back to the default title.
        val truncatedTitle = if (title.length > 15) title.take(15) + "..." else title
        val sessionObj = ChatSession(
            id = sessionId,
            title = truncatedTitle,
            timestamp = System.currentTimeMillis(),
            messages = sessionMessages
        )
        // An existing entry is replaced where it stands so its list position is kept; a new chat
        // is put at the top.
        val existingIndex = chatHistory.indexOfFirst { it.id == sessionId }
        chatHistory = if (existingIndex >= 0) {
            chatHistory.toMutableList().also { it[existingIndex] = sessionObj }
        } else {
            listOf(sessionObj) + chatHistory
        }
        // Runs after the assignment so keepLocalSessions receives the updated list.
        keepLocalSessions(chatHistory)
    }

    fun sendMessage(text: String) {
        // Only one question can be pending at a time; blank text and sends during loading are
        // dropped.
        if (text.isBlank() || isLoading) return
        // The session field reports "new" when no backend session exists yet.
        AnalyticsTracker.track("ai_message_send", "AIAdvisor", "发送AI顾问消息", mapOf(
            "msgLen" to text.length,
            "sessionId" to (backendSessionId ?: "new")
        ))
        val userMsg = ChatMessage(System.currentTimeMillis().toString(), MessageRole.USER, text)
        messages = messages + userMsg
        // The reply belongs to this chat, even when a new or another chat is opened while it is
        // pending.
        val sessionId = currentSessionId
        // The chat id and message list are captured now so the reply is attached to this chat even
        // if the user switches chats during the delay.
        val sentMessages = messages
        input = ""
        isLoading = true

        scope.launch {
            // Try to create backend session on first message
            var sid = backendSessionId
            // A backend session is created only with a token and only when the chat has none yet.
            if (token != null && sid == null) {
                try {
                    // The server title uses a single ellipsis character, while saveSession appends
                    // three dots.
                    val title = if (text.length > 15) text.take(15) + "…" else text
                    val resp = BackendApiClient.post("/api/chat/sessions", mapOf("title" to title), token)
                    if (resp.code == 0 && resp.data != null) {
                        val obj = JSONObject(Gson().toJson(resp.data))
                        // An empty id becomes null, which skips both message posts below.
                        sid = obj.optString("id").ifEmpty { null }
                        // The id is shown as the open chat's backend id only if that chat is still
                        // open; it is always recorded in backendSessionIds under the local id.
                        if (currentSessionId == sessionId) backendSessionId = sid
                        sid?.let { backendSessionIds[sessionId] = it }
                    }
                } catch (_: Exception) { /* non-critical */ }
            }

            // Persist user message
            if (token != null && sid != null) {
                try {
                    // Failures are ignored, so the local reply still appears when the server is
                    // unreachable.
                    BackendApiClient.post("/api/chat/sessions/$sid/messages", mapOf("role" to "user", "content" to text), token)
                } catch (_: Exception) {}
            }

            // Waits between 1000 and 1400 ms: a random 200 to 600 plus 800, for example 350 + 800
            // = 1150.
            delay((200L..600L).random() + 800L)
            val responseText = MockData.getMockResponse(text)
            val modelMsg = ChatMessage(System.currentTimeMillis().toString(), MessageRole.MODEL, responseText)
            // The reply is shown only while its chat is open. The saved copy holds both the
            // question and the reply, under the id of the chat they were sent in.
            val answered = sentMessages + modelMsg
            // isLoading is cleared whichever chat is open, so the input is usable again after
            // switching chats.
            if (currentSessionId == sessionId) messages = answered
            isLoading = false
            // Stored under the captured id, so the history holds the question and reply even when
            // another chat is on screen.
            saveSession(sessionId, answered)

            // Persist AI response
            if (token != null && sid != null) {
                try {
                    // The reply is posted after the local update, so a slow request does not hold
                    // back the screen.
                    BackendApiClient.post("/api/chat/sessions/$sid/messages", mapOf("role" to "assistant", "content" to responseText), token)
                } catch (_: Exception) {}
            }
        }
    }

    // Three bands run top to bottom: the header, a weighted middle area holding the messages and
    // the history panel, and the footer.
    Column(modifier = Modifier.fillMaxSize().background(warmBeige)) {
        // Header
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.9f)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .border(1.dp, primary.copy(alpha = 0.1f), RoundedCornerShape(0.dp)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Toggles the history panel; its colours show whether the panel is open.
                    Surface(
                        modifier = Modifier.size(40.dp).clickable { showHistory = !showHistory },
                        shape = RoundedCornerShape(12.dp),
                        color = if (showHistory) primary else Stone100
                    ) {
                        Icon(
                            Icons.Default.Menu,
                            contentDescription = null,
                            tint = if (showHistory) Color.White else Slate500,
                            modifier = Modifier.padding(10.dp)
                        )
                    }

                    Column {
                        Text("轻知顾问", color = Slate900, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp)
                        Text("AI Health Assistant", color = primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Starts a new chat.
                    Surface(
                        modifier = Modifier.size(40.dp).clickable { startNewChat() },
                        shape = RoundedCornerShape(12.dp),
                        color = Stone100
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, tint = Slate500, modifier = Modifier.padding(10.dp))
                    }
                    // Closes the screen through the caller's callback.
                    Surface(
                        modifier = Modifier.size(40.dp).clickable { onClose() },
                        shape = RoundedCornerShape(12.dp),
                        color = Stone100
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Slate500, modifier = Modifier.padding(10.dp))
                    }
                }
            }
        }

        // Children of the Box are drawn in order, so the history panel below is drawn on top of
        // the message list.
        Box(modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The row count is messages.size, and the loading bubble is appended as the final
                // row, which matches the index the scroll effect targets.
                items(messages.size, contentType = NullItemKey, itemContent = ChatItemContent(messages))
                if (isLoading) {
                    item { LoadingBubble() }
                }
            }

            // History Panel
            Column(modifier = Modifier.fillMaxSize()) {
                // The panel slides in from the left by its full width, since the offset is the
                // negative of its width, and fades at the same time.
                AnimatedVisibility(
                    visible = showHistory,
                    modifier = Modifier.fillMaxSize(),
                    enter = slideInHorizontally { -it } + fadeIn(),
                    exit = slideOutHorizontally { -it } + fadeOut()
                ) {
                    // The near-opaque background hides the chat underneath while the panel is
                    // open.
                    Surface(modifier = Modifier.fillMaxSize(), color = warmBeige.copy(alpha = 0.97f)) {
                        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()
                            .border(1.dp, Color(0xFF0D9488).copy(alpha = 0.1f), RoundedCornerShape(0.dp))) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This blank white square closes the panel.
                                Surface(modifier = Modifier.size(40.dp).clickable { showHistory = false }, shape = RoundedCornerShape(12.dp), color = Color.White) { }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text("会话列表", color = Slate900, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                    Text("History", color = primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Each row gets the whole list, its index and the state holders so
                                // it can act on the screen's state.
                                items(chatHistory.size) { i ->
                                    AIAdvisorSessionItem(chatHistory, i, currentSessionIdState, messagesState, showHistoryState, chatHistoryState, backendSessionIdState)
                                }
                                // The trailing spacer lets the last rows scroll clear of the
                                // footer.
                                item { Spacer(Modifier.height(100.dp)) }
                            }
                        }
                    }
                }
            }
        }

        // Footer
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.9f)) {
            Column(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                    .border(1.dp, primary.copy(alpha = 0.1f), RoundedCornerShape(0.dp))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Suggestions and the doctor button appear only while the chat holds just the
                // greeting, nothing is loading and the history is hidden.
                if (messages.size == 1 && !isLoading && !showHistory) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tapping a suggestion sends it at once without passing through the input
                        // field.
                        MockData.suggestedQuestions.forEach { q ->
                            Surface(
                                modifier = Modifier.clickable { sendMessage(q) },
                                shape = CircleShape,
                                color = Stone50
                            ) {
                                Text(q, color = Slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                            }
                        }
                    }

                    // 咨询医生
                    if (onOpenDoctorChat != null) {
                        // openingDoctorChat disables the button while the hand-off runs, so
                        // repeated taps do not start it twice.
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !openingDoctorChat) {
                                openingDoctorChat = true
                                scope.launch {
                                    try {
                                        // The screen is closed first, then the callback receives a
                                        // preset sentence built from MockData's emotion, sleep and
                                        // stress values.
                                        onClose()
                                        onOpenDoctorChat(
                                            "预设：我的情绪指数 ${MockData.currentEmotion}，最近睡眠 ${MockData.currentSleep}，压力指数 ${MockData.currentStress}/100。请帮我分析一下当前身体状态。"
                                        )
                                    } finally {
                                        // Runs even if a callback throws, so the button is
                                        // re-enabled.
                                        openingDoctorChat = false
                                    }
                                }
                            },
                            shape = RoundedCornerShape(12.dp),
                            color = primary.copy(alpha = 0.08f)
                        ) {
                            Text(
                                if (openingDoctorChat) "加载数据中..." else "🩺 咨询医生并自动生成数据",
                                color = primary, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            )
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20.dp),
                        color = Stone50
                    ) {
                        // A single-line field; the screen's own BasicTextField wrapper is used
                        // here.
                        BasicTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                            textStyle = TextStyle(color = Slate800, fontSize = 14.sp),
                            decorationBox = { innerTextField ->
                                Box {
                                    // The hint is drawn only while the input is empty, and the
                                    // real field is drawn after it, on top.
                                    if (input.isEmpty()) {
                                        Text("输入您的问题...", color = Stone400, fontSize = 14.sp)
                                    }
                                    innerTextField()
                                }
                            },
                            singleLine = true
                        )
                    }
                    Surface(
                        modifier = Modifier.size(48.dp).clickable(enabled = input.isNotBlank() && !isLoading) {
                            sendMessage(input)
                        },
                        shape = RoundedCornerShape(16.dp),
                        color = if (input.isNotBlank() && !isLoading) primary else Stone200,
                    ) {
                        Icon(
                            Icons.Default.Send,
                            contentDescription = null,
                            tint = if (input.isNotBlank() && !isLoading) Color.White else Stone400,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * User messages align to the end and others to the start. Each bubble takes 85% of the row's
 * width, and the 4 dp corner points toward the sender's side: top-end for the user, bottom-start
 * for the model.
 */
@Composable
internal fun ChatBubble(message: ChatMessage) {
    val isUser = message.role == MessageRole.USER
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(
                topStart = 24.dp,
                topEnd = if (isUser) 4.dp else 24.dp,
                bottomStart = if (isUser) 24.dp else 4.dp,
                bottomEnd = 24.dp
            ),
            color = if (isUser) primary else Color.White,
            tonalElevation = if (isUser) 0.dp else 1.dp
        ) {
            // Only model bubbles get a faint border, and its shape repeats the model bubble's
            // corners.
            Text(
                text = message.text,
                modifier = Modifier
                    .then(
                        if (!isUser) Modifier.border(1.dp, primary.copy(alpha = 0.05f), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 4.dp))
                        else Modifier
                    )
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = if (isUser) Color.White else Slate700,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
        }
    }
}

/**
 * A static placeholder with two dots in the model bubble's shape, shown as the last row while a
 * reply is pending.
 */
@Composable
private fun LoadingBubble() {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 4.dp),
            color = Color.White.copy(alpha = 0.6f)
        ) {
            Row(modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                repeat(2) { Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = primary.copy(alpha = 0.6f)) {} }
            }
        }
    }
}

/**
 * Passes its arguments through to the foundation BasicTextField. The fully qualified call inside
 * is needed because an unqualified BasicTextField here would resolve to this same function.
 */
@Composable
internal fun BasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() },
    singleLine: Boolean = false
) {
    androidx.compose.foundation.text.BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        singleLine = singleLine,
        decorationBox = decorationBox
    )
}
