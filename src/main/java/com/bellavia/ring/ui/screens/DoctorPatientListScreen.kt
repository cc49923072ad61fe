/*
 * Runs the advisor-side user page in two modes switched by chatConsultId. With no open
 * consultation it shows a searchable LazyColumn of appointment and contract requests, inbox
 * entries and contracted users; with one open it swaps to a full-screen chat and returns early. A
 * first effect loads the inbox, both request lists and the patient list in sequence on first show
 * and whenever the chat closes, and a second loads messages when a consultation opens. Top-level
 * suspend helpers wrap BackendApiClient calls and turn the response's data.list into JSONObjects
 * through dataArray, and sendChatMsg appends a reply locally once the server accepts it.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.PatientDetail
import com.bellavia.ring.data.PatientSummary
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Slot type for the button contents RequestCard receives, matching Button's RowScope content
 * parameter.
 */
private typealias RowSlot = @Composable RowScope.() -> Unit

/**
 * 顾问端「用户」页：咨询收件箱（含对话）、预约与签约申请、签约用户档案。
 */
@Composable
fun DoctorPatientListScreen(
    token: String?,
    onChatClick: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Non-null token for calls made from callbacks and the chat; a null token becomes the empty
    // string here, while the list effect checks token itself.
    val tok = token ?: ""
    val search = remember { mutableStateOf("") }
    val inbox = remember { mutableStateOf<List<InboxItem>>(emptyList()) }
    val appointmentRequests = remember { mutableStateOf<List<AppointmentRequest>>(emptyList()) }
    val contractRequests = remember { mutableStateOf<List<ContractRequest>>(emptyList()) }
    val patients = remember { mutableStateOf<List<PatientSummary>>(emptyList()) }
    val detail = remember { mutableStateOf<PatientDetail?>(null) }
    // Non-null while a consultation is open; this single value switches the whole screen into chat
    // mode.
    val chatConsultId = remember { mutableStateOf<String?>(null) }
    val chatPatientName = remember { mutableStateOf("") }
    val chatMessages = remember { mutableStateOf<List<PatientChatMsg>>(emptyList()) }
    // Filled from the messages response's doctorId and used as the sender id of locally appended
    // replies.
    val chatMyUserId = remember { mutableStateOf<String?>(null) }
    val chatInput = remember { mutableStateOf("") }
    // True while a reply is being posted; sendChatMsg refuses new sends until it clears.
    val chatSending = remember { mutableStateOf(false) }

    // 对话关闭后重新加载，收件箱显示最新消息与未读数
    LaunchedEffect(token, chatConsultId.value == null) {
        // The key is a Boolean, so the effect reruns when a chat opens or closes; it exits at once
        // while a chat is open or without a token.
        if (token == null || chatConsultId.value != null) return@LaunchedEffect
        // The inbox response code is not checked: null data or a missing list yields an empty
        // inbox, and an empty summary becomes null so ConsultationRow skips that line.
        inbox.value = dataArray(BackendApiClient.get("/api/doctor/inbox", emptyMap(), token).data).map {
            InboxItem(
                it.optString("consultationId"), it.optString("patientId"), it.optString("patientNickname"),
                it.optString("title"), it.optString("summary").ifEmpty { null }, it.optInt("doctorUnread"),
                it.optString("status"), it.optString("lastMessageAt"),
            )
        }
        // Loaded one after another; each of these keeps its previous list when the server returns
        // a non-zero code.
        AppointmentRequestDelegate(token, appointmentRequests)
        ContractRequestDelegate(token, contractRequests)
        // Each entry is turned back into JSON text and read by Gson into PatientSummary.
        patients.value = dataArray(BackendApiClient.get("/api/doctor/patients", emptyMap(), token).data)
            .map { Gson().fromJson(it.toString(), PatientSummary::class.java) }
    }

    // 打开某个咨询时加载其消息
    LaunchedEffect(chatConsultId.value) {
        // Loading also records the doctor id into chatMyUserId.
        val cid = chatConsultId.value ?: return@LaunchedEffect
        chatMessages.value = loadChatMsgs(tok, cid, chatMyUserId)
    }

    val cid = chatConsultId.value
    if (cid != null) {
        Column(modifier = Modifier.fillMaxSize().background(tcmBackground)) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { chatConsultId.value = null }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = tcmTextPrimary)
                }
                // Tapping the name hands the open consultation id to onChatClick.
                Text(
                    chatPatientName.value,
                    modifier = Modifier.weight(1f).clickable { onChatClick(cid) },
                    color = tcmTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                )
            }
            val list = chatMessages.value
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys combine message id and position, e.g. id 7 at index 3 gives 700003, so two
                // rows sharing an id still get different keys.
                items(
                    count = list.size,
                    key = ChatItemsIndexedKey({ i, m -> (m as PatientChatMsg).id * 100000 + i }, list),
                    contentType = ChatItemsIndexedContentType(list),
                    itemContent = ChatItemsIndexedItem(list, chatMyUserId).content,
                )
            }
            // Gets every holder sendChatMsg needs, with tok as the token.
            DoctorChatInputRow(chatInput, chatSending, scope, chatConsultId, tok, chatMessages, chatMyUserId)
        }
        // Returning here skips the list and the patient detail dialog entirely while a chat is
        // open.
        return
    }

    // Matching is a case-sensitive substring test on the trimmed query, and a blank query shows
    // everything; inbox entries match by patient name or title, patients only by name.
    val q = search.value.trim()
    val shownInbox = inbox.value.filter { q.isEmpty() || it.patientName.contains(q) || it.title.contains(q) }
    val shownPatients = patients.value.filter { q.isEmpty() || it.name.contains(q) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 24.dp),
    ) {
        item { doctorListTitle() }
        item {
            // The clear button exists only while the field has text.
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                placeholder = patientSearchPlaceholder,
                leadingIcon = patientSearchIcon,
                trailingIcon = if (search.value.isEmpty()) null else {
                    { IconButton(onClick = { search.value = "" }) { clearPatientSearchIcon() } }
                },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
        }
        // Each request section, header included, is left out when its list is empty.
        if (appointmentRequests.value.isNotEmpty()) {
            item { ListSectionTitle("预约申请") }
            val list = appointmentRequests.value
            items(
                count = list.size,
                key = AppointmentItemKey({ it.appointmentId }, list),
                contentType = AppointmentContentType(AppointmentNullKey, list),
            ) { index -> AppointmentRequestItem(list, scope, tok, appointmentRequests)(this, index) }
        }
        if (contractRequests.value.isNotEmpty()) {
            item { ListSectionTitle("签约申请") }
            val list = contractRequests.value
            // Lazy keys must be unique across the whole LazyColumn; the "k" prefix keeps contract
            // keys from colliding with another section's key of the same text.
            items(count = list.size, key = { "k" + list[it].contractId }) { index ->
                ContractRequestItem(list, scope, tok, contractRequests)(this, index)
            }
        }
        item { ListSectionTitle("咨询消息") }
        // This placeholder also appears when the search filters every inbox entry out.
        if (shownInbox.isEmpty()) {
            item { Text("暂无咨询", color = tcmTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }
        }
        items(
            count = shownInbox.size,
            key = InboxItemKey({ it.consultationId }, shownInbox),
            contentType = InboxContentType(InboxNullKey, shownInbox),
        ) { index -> InboxItemContent(shownInbox, chatConsultId, chatPatientName)(this, index) }
        item { ListSectionTitle("签约用户") }
        // Patients get no key, so their rows are tracked by position.
        items(shownPatients) { p ->
            PatientRow(p) {
                scope.launch {
                    // A null data field leaves the dialog closed; otherwise data is serialized and
                    // read back as PatientDetail.
                    val data = BackendApiClient.get("/api/doctor/patients/${p.id}", emptyMap(), tok).data
                    if (data != null) detail.value = Gson().fromJson(Gson().toJson(data), PatientDetail::class.java)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }

    // Composed only in list mode, because chat mode returns earlier.
    detail.value?.let { d ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null }) { Text("关闭", color = tcmPrimary) } },
            title = { Text("${d.summary.name} · ${d.summary.age}岁") },
            text = {
                Column {
                    // An empty pattern and an empty symptom list both show "--"; alerts get a line
                    // only when present.
                    Text("辨证：${d.tcmPattern.ifEmpty { "--" }}", color = tcmTextPrimary, fontSize = 14.sp)
                    Text("近期症状：${d.symptoms.joinToString("、").ifEmpty { "--" }}", color = tcmTextSecondary, fontSize = 13.sp)
                    if (d.alerts.isNotEmpty()) Text("提醒：${d.alerts.joinToString("、")}", color = tcmAccent, fontSize = 13.sp)
                    Text("咨询次数：${d.consultationCount}", color = tcmTextSecondary, fontSize = 13.sp)
                    d.checkinRecords.forEach { r -> Text("${r.date} ${r.type}：${r.summary}", color = tcmTextSecondary, fontSize = 12.sp) }
                }
            },
        )
    }
}

@Composable
private fun ListSectionTitle(title: String) {
    Text(title, color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
}

/**
 * Shared card for both request kinds: a title with a pending badge, a subtitle, then right-aligned
 * reject as an outlined button and accept as a primary-colored filled button.
 */
@Composable
private fun RequestCard(title: String, subtitle: String, onAccept: () -> Unit, onReject: () -> Unit, reject: RowSlot, accept: RowSlot) {
    Surface(shape = RoundedCornerShape(14.dp), color = tcmCardBg, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                pendingRequestBadge()
            }
            Text(subtitle, color = tcmTextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onReject, content = reject)
                Spacer(Modifier.width(8.dp))
                Button(onClick = onAccept, colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary), content = accept)
            }
        }
    }
}

@Composable
internal fun AppointmentRequestRow(request: AppointmentRequest, onAccept: () -> Unit, onReject: () -> Unit) = RequestCard(
    request.userNickname, "预约时间：${request.appointmentDate} ${request.appointmentTime}", onAccept, onReject,
    appointmentRejectLabel, acceptAppointmentLabel,
)

/**
 * take(10) keeps the first ten characters, the date part of an ISO timestamp; a shorter string is
 * shown whole.
 */
@Composable
internal fun ContractRequestRow(request: ContractRequest, onAccept: () -> Unit, onReject: () -> Unit) = RequestCard(
    request.userNickname, "申请时间：${request.createdAt.take(10)}", onAccept, onReject,
    contractRejectLabel, confirmContractLabel,
)

@Composable
internal fun ConsultationRow(item: InboxItem, onOpen: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = tcmCardBg, modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.patientName, color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The unread count shows only above zero, and the open badge only for a status of
                // exactly "open".
                if (item.doctorUnread > 0) Text("${item.doctorUnread} 条未读", color = tcmAccent, fontSize = 11.sp)
                if (item.status == "open") openConsultationBadge()
            }
            Text(item.title, color = tcmTextSecondary, fontSize = 12.sp)
            // Summary is null when the inbox sent an empty string, so no blank line is drawn.
            item.summary?.let { Text(it, color = tcmTextSecondary, fontSize = 12.sp, maxLines = 1) }
        }
    }
}

@Composable
private fun PatientRow(p: PatientSummary, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = tcmCardBg, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(14.dp)) {
            // An empty constitutionType shows as "未辨证".
            Text("${p.name} · ${p.age}岁 · ${p.constitutionType.ifEmpty { "未辨证" }}", color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("睡眠 ${p.sleepDuration}  HRV ${p.hrv}  体温 ${p.bodyTemp}", color = tcmTextSecondary, fontSize = 12.sp)
            if (p.isAlert) Text(p.alertMessage, color = tcmAccent, fontSize = 12.sp)
        }
    }
}

/** data 里的 list 数组（Gson 往返后用 org.json 读取）；失败或缺失时为空 */
private fun dataArray(data: Any?): List<JSONObject> {
    // Data is serialized with Gson, then parsed by org.json; null data gives an empty list.
    if (data == null) return emptyList()
    // A missing or non-array list gives an empty list, but data that does not serialize to a JSON
    // object, or list entries that are not objects, make org.json throw.
    val arr = JSONObject(Gson().toJson(data)).optJSONArray("list") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

/**
 * Posts the action path for one appointment and ignores the response.
 */
internal suspend fun AppointmentActionCopy(token: String, appointmentId: Int, action: String) {
    BackendApiClient.post("/api/doctor/appointments/$appointmentId/$action", emptyMap(), token)
}

internal suspend fun AppointmentRequestDelegate(token: String, state: MutableState<List<AppointmentRequest>>) {
    val resp = BackendApiClient.get("/api/doctor/appointments", emptyMap(), token)
    // A non-zero code returns early and leaves the current list as it was.
    if (resp.code != 0) return
    state.value = dataArray(resp.data).map {
        AppointmentRequest(it.optInt("appointmentId"), it.optString("userId"), it.optString("userNickname"), it.optString("appointmentDate"), it.optString("appointmentTime"))
    }
}

/**
 * Posts the action path for one contract request; the response is not examined.
 */
internal suspend fun ContractActionCopy(token: String, contractId: String, action: String) {
    BackendApiClient.post("/api/doctor/contracts/requests/$contractId/$action", emptyMap(), token)
}

internal suspend fun ContractRequestDelegate(token: String, state: MutableState<List<ContractRequest>>) {
    val resp = BackendApiClient.get("/api/doctor/contracts/requests", emptyMap(), token)
    // As with appointments, a non-zero code keeps the existing contract list.
    if (resp.code != 0) return
    state.value = dataArray(resp.data).map {
        ContractRequest(it.optString("contractId"), it.optString("userId"), it.optString("userNickname"), it.optString("createdAt"))
    }
}

private suspend fun loadChatMsgs(token: String, consultId: String, myUserId: MutableState<String?>): List<PatientChatMsg> {
    // A null data field returns no messages and leaves myUserId unchanged.
    val data = BackendApiClient.get("/api/doctor/consultations/$consultId/messages", emptyMap(), token).data ?: return emptyList()
    // doctorId is read from the same data object that holds the message list.
    myUserId.value = JSONObject(Gson().toJson(data)).optString("doctorId")
    return dataArray(data).map {
        // messageType falls back to "text" when the field is absent.
        PatientChatMsg(it.optInt("id"), it.optString("senderId"), it.optString("content"), it.optString("messageType", "text"), it.optString("createdAt"))
    }
}

/** 发送一条回复；成功后追加到本地列表 */
internal fun sendChatMsg(
    scope: CoroutineScope,
    chatConsultId: MutableState<String?>,
    chatInput: MutableState<String>,
    chatSending: MutableState<Boolean>,
    token: String,
    chatMessages: MutableState<List<PatientChatMsg>>,
    chatMyUserId: MutableState<String?>,
) {
    // Does nothing without an open consultation.
    val cid = chatConsultId.value ?: return
    val content = chatInput.value.trim()
    // Blank text or a send already in flight is ignored, so a double tap cannot post twice.
    if (content.isBlank() || chatSending.value) return
    // The input clears before the request, so the field is free while the post runs.
    chatInput.value = ""
    chatSending.value = true
    scope.launch {
        val resp = BackendApiClient.post("/api/doctor/consultations/$cid/messages", mapOf("content" to content, "messageType" to "text"), token)
        if (resp.code == 0) {
            // Uses the server's id when present, otherwise the count plus one; four messages on
            // screen give id 5.
            val id = JSONObject(Gson().toJson(resp.data)).optInt("id", chatMessages.value.size + 1)
            // The appended reply has an empty createdAt and chatMyUserId as its sender, or "" if
            // messages were never loaded.
            chatMessages.value = chatMessages.value + PatientChatMsg(id, chatMyUserId.value ?: "", content, "text", "")
        } else if (chatInput.value.isEmpty()) {
            chatInput.value = content
        }
        // Cleared after either outcome so the next send is accepted.
        chatSending.value = false
    }
}
