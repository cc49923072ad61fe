/*
 * Shows a doctor the pending correction requests fetched from the backend and lets them submit a
 * reference diagnosis for one request through a dialog. DoctorCorrectionScreen owns the list,
 * loading and error state and hands them to loadRequests. loadRequests fills that state from the
 * GET endpoint once at start and then every ten seconds while a token is present. Tapping a
 * CorrectionRequestCard stores that request as selected, which makes CorrectionSubmitDialog
 * appear. The dialog posts its fields to the per-request reference endpoint; on success it clears
 * the selection and flips a flag that triggers another load.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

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

import kotlinx.coroutines.launch

/**
 * Without a token no network call is made; the first effect clears the loading flag, so the screen
 * falls through to the empty-list state.
 */
@Composable
fun DoctorCorrectionScreen(token: String? = null) {
    rememberCoroutineScope()
    // Starts true so the spinner shows until the first load finishes; nothing sets it back to
    // true, so later polls refresh the list in place without a spinner.
    val isLoading = remember { mutableStateOf(true) }
    val requests = remember { mutableStateOf<List<CorrectionRequest>>(emptyList()) }
    // An empty string means no error; the body's when checks this before the list, so a non-empty
    // message hides any requests already loaded.
    val errorMsg = remember { mutableStateOf("") }
    // Non-null while the submit dialog is open for that request; setting it to null removes the
    // dialog and, with it, the dialog's remembered input.
    val selectedReq = remember { mutableStateOf<CorrectionRequest?>(null) }
    // Only its changes matter: each successful submit flips it, so the second effect's key changes
    // and that effect reloads the list.
    val submitDone = remember { mutableStateOf(false) }

    // 轮询加载待调整参考列表
    LaunchedEffect(token) {
        // The effect restarts when token changes and is cancelled when the screen leaves
        // composition, which also ends the polling loop below; a null token fetches nothing and
        // just clears the loading flag.
        if (token == null) {
            isLoading.value = false
            return@LaunchedEffect
        }
        loadRequests(token, isLoading, requests, errorMsg)
        // Polls without end: one load immediately, then one after each 10,000 ms delay; the delay
        // is a suspension point, so cancelling the effect stops the loop there.
        while (true) {
            kotlinx.coroutines.delay(10_000L)
            loadRequests(token, isLoading, requests, errorMsg)
        }
    }

    // 提交完成后刷新列表
    LaunchedEffect(submitDone.value) {
        // This effect also runs on first composition, so with a token the list is fetched here as
        // well as by the polling effect's first load.
        if (token != null) {
            loadRequests(token, isLoading, requests, errorMsg)
        }
    }

    // 编辑弹窗
    selectedReq.value?.let { req ->
        CorrectionSubmitDialog(
            request = req,
            token = token,
            onDismiss = { selectedReq.value = null },
            onSuccess = {
                selectedReq.value = null
                submitDone.value = !submitDone.value
            }
        )
    }

    // The top bar is always drawn; only the area below it switches between spinner, error text,
    // empty state and list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tcmBackground)
    ) {
        // 顶栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "脏腑调整参考",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = tcmTextPrimary,
                modifier = Modifier.weight(1f)
            )
            // The pending-count badge appears only when at least one request is loaded; for
            // example, three requests show a badge with 3.
            if (requests.value.isNotEmpty()) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = tcmAccent.copy(alpha = 0.15f)
                ) {
                    Text(
                        "${requests.value.size} 待处理",
                        fontSize = 12.sp,
                        color = tcmAccent,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }

        when {
            // Branch order sets precedence: spinner first, then error text, then empty state, and
            // the list only when none of those apply.
            isLoading.value -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = tcmPrimary)
                }
            }
            errorMsg.value.isNotEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorMsg.value, color = tcmTextSecondary, fontSize = 14.sp)
                }
            }
            // Reached when loading is done with no error and zero requests, which includes the
            // no-token case.
            requests.value.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Outlined.Inbox,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = tcmTextSecondary.copy(alpha = 0.4f)
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("暂无待处理的脏腑调整参考请求", color = tcmTextSecondary, fontSize = 14.sp)
                    }
                }
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each card's click captures its own request, so the dialog opens for exactly
                    // the tapped item.
                    items(requests.value) { req ->
                        CorrectionRequestCard(
                            req = req,
                            onClick = { selectedReq.value = req }
                        )
                    }
                }
            }
        }
    }
}

// ── 网络加载函数 ──

private suspend fun loadRequests(
    token: String?,
    isLoading: MutableState<Boolean>,
    requests: MutableState<List<CorrectionRequest>>,
    errorMsg: MutableState<String>
) {
    // Writes its result into the caller's three state holders, so both effects in the screen can
    // share it; a null token just clears the loading flag.
    if (token == null) { isLoading.value = false; return }
    try {
        val resp = BackendApiClient.get(
            "/api/doctor/correction-requests", emptyMap(), token = token
        )
        // A response counts as success only with code 0 and non-null data; any other response
        // leaves the current list untouched.
        if (resp.code == 0 && resp.data != null) {
            // resp.data is serialized back to JSON text with Gson and reparsed with org.json so
            // its fields can be read by key.
            val gson = com.google.gson.Gson()
            val json = gson.toJson(resp.data)
            val jsonObj = org.json.JSONObject(json)
            // A successful payload without a list array is treated as zero requests; because this
            // path returns early, it clears the loading flag itself instead of reaching the last
            // line.
            val list = jsonObj.optJSONArray("list") ?: run {
                requests.value = emptyList()
                errorMsg.value = ""
                isLoading.value = false
                return
            }
            val items = mutableListOf<CorrectionRequest>()
            // Fields are read with opt accessors, so a missing key gives 0 for requestId and an
            // empty string for text fields instead of throwing.
            for (i in 0 until list.length()) {
                val obj = list.getJSONObject(i)
                // currentDiagnosis may be absent; the three current-diagnosis fields then fall
                // back to empty strings.
                val cd = obj.optJSONObject("currentDiagnosis")
                items.add(
                    CorrectionRequest(
                        requestId = obj.optInt("requestId"),
                        patientId = obj.optString("patientId"),
                        patientName = obj.optString("patientName"),
                        patientPhone = obj.optString("patientPhone"),
                        tcmSummary = obj.optString("tcmSummary"),
                        notes = obj.optString("notes"),
                        createdAt = obj.optString("createdAt"),
                        currentMainIssues1 = cd?.optString("mainIssues1") ?: "",
                        currentMainIssues2 = cd?.optString("mainIssues2") ?: "",
                        currentConstitution = cd?.optString("constitutionTendency") ?: ""
                    )
                )
            }
            // A successful parse replaces the whole list and clears any earlier error message.
            requests.value = items
            errorMsg.value = ""
        } else if (errorMsg.value.isEmpty()) {
            // An existing message is kept rather than replaced, so the first failure's text stays
            // until a success clears it; an empty server message falls back to a generic one.
            errorMsg.value = resp.message.ifEmpty { "加载失败" }
        }
    } catch (e: Exception) {
        // Exceptions follow the same keep-first rule, with the exception message appended to a
        // fixed prefix.
        if (errorMsg.value.isEmpty()) errorMsg.value = "网络错误：${e.message}"
    }
    // Runs after success, failure and exception alike, so after the first attempt the spinner is
    // gone.
    isLoading.value = false
}

// ── 请求卡片 ──

@Composable
private fun CorrectionRequestCard(
    req: CorrectionRequest,
    onClick: () -> Unit
) {
    // The whole card and the button at its bottom call the same onClick, so either one opens the
    // dialog for this request.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = tcmCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(tcmPrimaryLight),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar letter is the first character of the name; an empty name gives an
                    // empty circle.
                    Text(
                        req.patientName.take(1),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = tcmPrimary
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(req.patientName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = tcmTextPrimary)
                    Text(req.patientPhone, fontSize = 12.sp, color = tcmTextSecondary)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = tcmSecondaryLight) {
                    Text("调整请求", fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                        color = tcmAccent, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                }
            }

            // The summary block and its divider are drawn only when tcmSummary is non-empty; the
            // notes block below follows the same rule for notes.
            if (req.tcmSummary.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = tcmDivider)
                Spacer(Modifier.height(8.dp))
                Text("当前分析", fontSize = 11.sp, color = tcmTextSecondary, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(req.tcmSummary, fontSize = 13.sp, color = tcmTextPrimary, lineHeight = 18.sp)
            }

            if (req.notes.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("身体感受摘要", fontSize = 11.sp, color = tcmTextSecondary, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(req.notes, fontSize = 12.sp, color = tcmTextSecondary, lineHeight = 17.sp)
            }

            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary)
            ) {
                Text("填写参考", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            }
        }
    }
}

// ── 编辑弹窗 ──

@Composable
private fun CorrectionSubmitDialog(
    request: CorrectionRequest,
    token: String?,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // The submit coroutine runs in this scope, which belongs to the dialog's composition.
    val scope = rememberCoroutineScope()
    // Input state is remembered inside the dialog, so each time it opens for a request the fields
    // start empty.
    val mainDiagnosis = remember { mutableStateOf("") }
    val secondary1 = remember { mutableStateOf("") }
    val secondary2 = remember { mutableStateOf("") }
    // While true, outside taps, back presses and the close button are ignored and the submit
    // button is disabled, so the dialog cannot post twice or close mid-request.
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }

    // usePlatformDefaultWidth = false lets the Surface below take 95% of the window width and 85%
    // of its height instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.85f),
            shape = RoundedCornerShape(20.dp),
            color = tcmBackground
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                // 标题
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "脏腑调整参考",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = tcmTextPrimary
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "${request.patientName} · 调整后的脏腑候选",
                            fontSize = 11.sp,
                            color = tcmTextSecondary
                        )
                    }
                    // The close button applies the same isSubmitting guard as onDismissRequest.
                    Surface(onClick = { if (!isSubmitting.value) onDismiss() }, shape = CircleShape, color = tcmBackground) {
                        Box(Modifier.padding(6.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "关闭",
                                modifier = Modifier.size(18.dp), tint = tcmTextSecondary)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 主症
                Column {
                    Text("主症（必填）", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = tcmTextPrimary)
                    Spacer(Modifier.height(4.dp))
                    // Editing any field clears the error text, so a validation or server message
                    // disappears as soon as the input changes.
                    OutlinedTextField(
                        value = mainDiagnosis.value,
                        onValueChange = { mainDiagnosis.value = it; errorMsg.value = "" },
                        placeholder = { Text("如：肝肾阴虚", fontSize = 13.sp) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        leadingIcon = { Icon(Icons.Outlined.Star, contentDescription = null, tint = tcmPrimary, modifier = Modifier.size(16.dp)) },
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedContainerColor = Color(0xFFF7F7F7),
                            focusedContainerColor = Color(0xFFF7F7F7)
                        ),
                        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
                    )
                }

                Spacer(Modifier.height(14.dp))

                // 以下为可选
                Column {
                    Text("次症（选填）", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = tcmTextPrimary)
                    Spacer(Modifier.height(4.dp))
                    // The two optional fields are sent as mainIssues2 and constitutionTendency;
                    // left empty, they are sent as empty strings.
                    OutlinedTextField(
                        value = secondary1.value,
                        onValueChange = { secondary1.value = it; errorMsg.value = "" },
                        placeholder = { Text("次症1", fontSize = 13.sp) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        leadingIcon = { Icon(Icons.Outlined.Assessment, contentDescription = null, tint = tcmPrimary.copy(alpha = 0.6f), modifier = Modifier.size(16.dp)) },
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedContainerColor = Color(0xFFF7F7F7),
                            focusedContainerColor = Color(0xFFF7F7F7)
                        ),
                        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
                    )
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = secondary2.value,
                        onValueChange = { secondary2.value = it; errorMsg.value = "" },
                        placeholder = { Text("次症2", fontSize = 13.sp) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        leadingIcon = { Icon(Icons.Outlined.Assessment, contentDescription = null, tint = tcmPrimary.copy(alpha = 0.6f), modifier = Modifier.size(16.dp)) },
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedContainerColor = Color(0xFFF7F7F7),
                            focusedContainerColor = Color(0xFFF7F7F7)
                        ),
                        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
                    )
                }

                // Shows both the local required-field message and server or network errors from a
                // submit.
                if (errorMsg.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMsg.value, fontSize = 11.sp, color = tcmAccent)
                }

                // 身体感受摘要
                if (request.notes.isNotEmpty()) {
                    // The patient's notes are repeated under the form for reference, only when
                    // non-empty.
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = tcmDivider)
                    Spacer(Modifier.height(8.dp))
                    Text("身体感受", fontSize = 10.sp, color = tcmTextSecondary)
                    Text(request.notes, fontSize = 11.sp, color = tcmTextSecondary, lineHeight = 16.sp)
                }

                Spacer(Modifier.height(16.dp))

                // 提交按钮
                Button(
                    onClick = {
                        if (mainDiagnosis.value.isBlank()) {
                            // The button is already disabled for a blank main field, so this check
                            // is a second guard; whitespace-only input counts as blank.
                            errorMsg.value = "请填写主症"
                            return@Button
                        }
                        isSubmitting.value = true
                        errorMsg.value = ""
                        scope.launch {
                            try {
                                // Each value is trimmed before sending and reason is always sent
                                // empty; for example, "  A  " typed in the main field is posted as
                                // "A".
                                val body = mapOf(
                                    "mainIssues1" to mainDiagnosis.value.trim(),
                                    "mainIssues2" to secondary1.value.trim(),
                                    "constitutionTendency" to secondary2.value.trim(),
                                    "reason" to ""
                                )
                                // The request id goes into the path; for example, requestId 42
                                // posts to /api/doctor/correction-requests/42/reference.
                                val resp = BackendApiClient.post(
                                    "/api/doctor/correction-requests/${request.requestId}/reference",
                                    params = body, token = token
                                )
                                // Only code 0 counts as success; onSuccess then closes the dialog
                                // and makes the screen reload its list.
                                if (resp.code == 0) {
                                    onSuccess()
                                } else {
                                    // On failure the dialog stays open showing the server message,
                                    // or a generic one when it is empty, so the doctor can retry.
                                    errorMsg.value = (resp.message ?: "").ifEmpty { "提交失败" }
                                }
                            } catch (e: Exception) {
                                errorMsg.value = "网络错误：${e.message}"
                            }
                            // Reached after success, failure and exception, which re-enables the
                            // button and dismissal.
                            isSubmitting.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    enabled = mainDiagnosis.value.isNotBlank() && !isSubmitting.value,
                    colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary)
                ) {
                    // While the post is in flight, a small spinner replaces the button label.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("提交调整参考", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    }
                }
            }
        }
    }
}
