/*
 * Shows a chat for one consultation: it loads the messages from the backend, polls for new ones
 * every three seconds, and posts what the user types. DoctorChatScreen keeps all of its state in
 * remembered MutableState values and passes them to fetchMessages and sendMsg, which write results
 * back so Compose redraws. On the first successful load, fetchMessages also fills in the viewer's
 * own user id, and the list compares each sender against that id to place the bubble on the left
 * or right. sendMsg appends a posted message locally, and a poll only replaces the list with one
 * at least as long, so a shorter response cannot drop that append.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmSecondaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DoctorChatScreen(
    consultationId: String,
    token: String?,
    isDoctor: Boolean = false,
    onClose: () -> Unit
) {
    // Scope tied to this composition; sendMsg launches its post here, so the request is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The list is always replaced with a new List rather than changed in place, so each assignment
    // triggers recomposition and can change the size that drives auto-scroll.
    val messages = remember { mutableStateOf<List<DoctorMsg>>(emptyList()) }
    // Starts empty and is filled by fetchMessages from the consultation's patientId or doctorId,
    // depending on isDoctor.
    val myUserId = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Starts true so the spinner shows before the first fetch returns.
    val loading = remember { mutableStateOf(true) }
    val title = remember { mutableStateOf("健康咨询") }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // 加载消息
    LaunchedEffect(consultationId) {
        loading.value = true
        errorMsg.value = null
        try {
            val result = fetchMessages(consultationId, token, isDoctor, myUserId)
            if (result != null) {
                messages.value = result
            } else {
                errorMsg.value = "加载失败"
            }
        } catch (e: Exception) {
            errorMsg.value = "加载失败：${e.message}"
        }
        // Cleared on every outcome of the first fetch: a list, null, or an exception.
        loading.value = false

        // 轮询新消息（每3秒）
        while (true) {
            // The loop has no exit of its own; it ends when the effect is cancelled, because delay
            // throws at that point and the throw sits outside the try.
            delay(3000)
            try {
                val result = fetchMessages(consultationId, token, isDoctor, myUserId)
                // A shorter result is ignored. For example, with 6 messages held locally after a
                // send, a poll returning 5 is dropped, while one returning 6 or 7 replaces the
                // list. Null results and exceptions leave both the list and the error unchanged.
                if (result != null && result.size >= messages.value.size) {
                    messages.value = result
                    errorMsg.value = null
                }
            } catch (_: Exception) {}
        }
    }

    // 自动滚动到底部
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) {
            listState.animateScrollToItem(messages.value.size - 1)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tcmBackground)
            .imePadding()
    ) {
        // 顶部栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = tcmCardBg,
            shadowElevation = 2.dp
        ) {
            DoctorChatHeader(onClose, isDoctor)
        }

        // 消息列表
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Precedence is loading, then error, then empty, then list. errorMsg is only set by
            // the initial load, and a successful poll clears it.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = tcmPrimary)
                }
            } else if (errorMsg.value != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorMsg.value!!, color = tcmTextSecondary, fontSize = 14.sp)
                }
            } else if (messages.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("开始与养护顾问沟通", color = tcmTextSecondary, fontSize = 14.sp)
                        Spacer(Modifier.height(4.dp))
                        Text("您的消息将由专业中医师回复", color = tcmTextSecondary.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    val list = messages.value
                    itemsIndexed(list) { _, msg ->
                        val isMine = msg.senderId == myUserId.value
                        // Only the type "summary" gets the label and the distinct colour; every
                        // other type renders as a normal bubble.
                        val isSummary = msg.messageType == "summary"
                        ChatBubble(content = msg.content, isMine = isMine, isSummary = isSummary)
                    }
                }
            }
        }

        // 输入栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = tcmCardBg,
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    textStyle = LocalTextStyle.current.copy(color = tcmTextPrimary, fontSize = 14.sp),
                    placeholder = { Text("输入消息...", color = tcmTextSecondary, fontSize = 14.sp) },
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = tcmPrimary,
                        unfocusedBorderColor = tcmDivider,
                        focusedContainerColor = tcmBackground,
                        unfocusedContainerColor = tcmBackground
                    )
                )
                Spacer(Modifier.width(8.dp))
                // The enabled flag and the background colour use the same test. sendMsg repeats
                // the blank and in-flight check itself.
                IconButton(
                    onClick = { sendMsg(isDoctor, consultationId, scope, input, sending, token, messages, myUserId) },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (input.value.isNotBlank() && !sending.value) tcmPrimary else tcmDivider),
                    enabled = input.value.isNotBlank() && !sending.value
                ) {
                    DoctorChatSendIcon(sending)
                }
            }
        }
    }
}

/**
 * Returns the parsed messages when the response code is 0 and data is present, and null otherwise.
 * An empty list means the data carried no "list" array. Network exceptions propagate to the
 * caller.
 */
private suspend fun fetchMessages(consultationId: String, token: String?, isDoctor: Boolean, myUserId: MutableState<String>): List<DoctorMsg>? {
    val raw = BackendApiClient.get(
        "/api/doctor/consultations/$consultationId/messages",
        emptyMap(),
        token
    )
    if (raw.code == 0 && raw.data != null) {
        // Gson serialises whatever object raw.data holds back to JSON text, so org.json can read
        // the fields by name.
        val json = com.google.gson.Gson().toJson(raw.data)
        val obj = org.json.JSONObject(json)
        // Runs only while the id is still empty, so the first successful response sets it. If the
        // chosen field is absent, optString gives "", and the next fetch tries again.
        if (myUserId.value.isEmpty()) {
            val patientId = obj.optString("patientId", "")
            val doctorId = obj.optString("doctorId", "")
            myUserId.value = if (isDoctor) doctorId else patientId
        }
        val arr = obj.optJSONArray("list") ?: return emptyList()
        // Entries are added in array order, which is the order the chat displays them.
        val list = mutableListOf<DoctorMsg>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            // A missing id falls back to the entry's index, and a missing messageType falls back
            // to "text".
            list.add(DoctorMsg(
                m.optInt("id", i),
                m.optString("senderId"),
                m.optString("content"),
                m.optString("messageType", "text"),
                m.optString("createdAt", "")
            ))
        }
        return list
    }
    // On the initial load, the caller turns this into "加载失败"; during polling, it is ignored.
    return null
}

/**
 * Posts the trimmed input as a text message. On success, it appends the message to the local list
 * without waiting for the next poll.
 */
private fun sendMsg(isDoctor: Boolean, consultationId: String, scope: CoroutineScope, input: MutableState<String>, sending: MutableState<Boolean>, token: String?, messages: MutableState<List<DoctorMsg>>, myUserId: MutableState<String>) {
    val content = input.value.trim()
    // The check runs again here because the click handler can fire before recomposition disables
    // the button.
    if (content.isBlank() || sending.value) return

    // Tracked before the request, so failed sends are counted too.
    AnalyticsTracker.track(
        "doctor_message_send", "DoctorChat",
        if (isDoctor) "顾问发送消息" else "用户发送消息给顾问",
        mapOf("msgLen" to content.length, "consultationId" to consultationId)
    )

    // The field is cleared before the request, and the typed text is restored if the post
    // fails while the field is still empty.
    input.value = ""
    sending.value = true
    scope.launch {
        // Becomes true only after a code-0 response with data. Any other response, and any
        // exception, counts as a failure.
        var sent = false
        try {
            val raw = BackendApiClient.post(
                "/api/doctor/consultations/$consultationId/messages",
                mapOf("content" to content, "messageType" to "text"),
                token
            )
            if (raw.code == 0 && raw.data != null) {
                val json = com.google.gson.Gson().toJson(raw.data)
                val obj = org.json.JSONObject(json)
                val newMsg = DoctorMsg(
                    obj.optInt("id", messages.value.size),
                    myUserId.value,
                    content,
                    "text",
                    ""
                )
                messages.value = messages.value + newMsg
                sent = true
            }
        } catch (_: Exception) {}
        if (!sent && input.value.isEmpty()) input.value = content
        // Reset on every path, so the button becomes usable again after success or failure.
        sending.value = false
    }
}

/**
 * Draws one message bubble, with an avatar on the side opposite the viewer's own messages.
 */
@Composable
internal fun ChatBubble(content: String, isMine: Boolean, isSummary: Boolean) {
    // Summary is tested first, so a summary sent by the viewer still takes the summary colours.
    val bg = when {
        isSummary -> tcmSecondaryLight
        isMine -> tcmPrimary
        else -> tcmCardBg
    }
    val textColorFg = when {
        isSummary -> tcmTextPrimary
        isMine -> Color.White
        else -> tcmTextPrimary
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Other people's messages get a leading avatar; the viewer's messages get a trailing one.
        if (!isMine) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(tcmPrimaryLight),
                contentAlignment = Alignment.Center
            ) {
                Text("师", color = tcmPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
        }
        // Caps the bubble at 260dp so long text wraps instead of spanning the row.
        Column(modifier = Modifier.widthIn(max = 260.dp)) {
            if (isSummary) {
                Text("养护摘要", color = tcmTextSecondary, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
            }
            // The top corner on the avatar's side is 4dp and the others are 16dp, which points the
            // bubble toward its sender.
            Surface(
                shape = RoundedCornerShape(
                    topStart = if (isMine) 16.dp else 4.dp,
                    topEnd = if (isMine) 4.dp else 16.dp,
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp
                ),
                color = bg
            ) {
                Text(
                    text = content,
                    color = textColorFg,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                )
            }
        }
        if (isMine) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(tcmAccent.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Text("我", color = tcmAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun DoctorChatHeader(onClose: () -> Unit, isDoctor: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = tcmTextPrimary)
        }
        Text(
            text = if (isDoctor) "用户咨询" else "健康咨询",
            color = tcmTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DoctorChatSendIcon(sending: MutableState<Boolean>) {
    if (sending.value) {
        CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", tint = Color.White, modifier = Modifier.size(18.dp))
    }
}
