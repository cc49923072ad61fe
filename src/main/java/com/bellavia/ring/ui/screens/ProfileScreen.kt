/*
 * Renders the user profile page: a header with avatar, nickname and constitution type, a menu that
 * opens the ring bottom sheet and three info dialogs, and a logout entry. Each dialog and the
 * sheet is shown by a remembered boolean flag that a menu item or button sets and its dismiss
 * handler clears. Nickname and avatar start from LocalCache and are refreshed from GET
 * /api/user/profile whenever the token changes. Edits go through saveProfile, which updates both
 * the cache and the on-screen state through setter lambdas. Ring connection state comes from the
 * shared RingState object, and three LaunchedEffect blocks react to its error, connecting and
 * connected fields.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HelpCenter
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.primary
import com.bellavia.ring.ui.theme.textMain
import com.bellavia.ring.ui.theme.warmBeige
import com.bellavia.ring.ui.theme.warningCoral
import kotlinx.coroutines.launch

/**
 * Neutral palette for this screen, internal so other screens in the module can reuse it; Stone50
 * backs the unconnected status card and the device rows, and Stone400 greys secondary text and
 * dismiss buttons.
 */
internal val Stone50 = Color(0xFFF9F9F8)
internal val Stone100 = Color(0xFFE9E9E7)
internal val Stone200 = Color(0xFFD6D3D1)
internal val Stone300 = Color(0xFFA8A29E)
internal val Stone400 = Color(0xFF78716C)
internal val Stone500 = Color(0xFF57534E)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit = {},
    token: String? = null,
) {
    val context = LocalContext.current
    // Reads versionName once and keeps it for the composable's lifetime; if the lookup throws,
    // returns null or gives an empty string, the hard-coded fallback is used instead. The same
    // value feeds the About menu subtitle and the About dialog body.
    val appVersion = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "1.6.0" }
    // Scope bound to this composable; the profile save is launched here, so it is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showRingSheet by remember { mutableStateOf(false) }

    // 指环状态（从共享单例读取）
    val connectionStatus = com.bellavia.ring.data.RingState.connectionStatus
    val scannedDevices = com.bellavia.ring.data.RingState.scannedDevices
    // Null when the application object is not a RingHealthApplication, in which case every
    // ringSDK?. call below does nothing.
    val ringSDK = (context.applicationContext as? com.bellavia.ring.RingHealthApplication)?.ringSDK
    // The MutableState object itself is kept so it can be passed to DeviceRowContent, while
    // isScanning delegates to that same state for local reads and writes.
    val isScanningState = remember { mutableStateOf(false) }
    var isScanning by isScanningState
    // Kept as a MutableState and handed to DeviceRowContent; this screen never reads its value
    // itself.
    val connectingDeviceAddress = remember { mutableStateOf("") }

    // 监听连接错误，弹Toast并清空
    LaunchedEffect(connectionStatus.value.connectionError) {
        // The effect is keyed on the error value, so it restarts each time the error changes, and
        // a null error ends it at once. Every non-null branch calls clearConnectionError, whether
        // or not a toast is shown.
        val connectionError = connectionStatus.value.connectionError ?: return@LaunchedEffect
        // Suppression takes priority over a user-initiated connect: when both flags are set, the
        // error is cleared without a toast and userInitiatedRingConnect stays true.
        if (com.bellavia.ring.data.RingState.suppressConnectionErrorToast.value) {
            ringSDK?.clearConnectionError()
        } else if (com.bellavia.ring.data.RingState.userInitiatedRingConnect.value) {
            // Only connections the user started produce a toast; the flag is reset afterwards so a
            // later background failure is cleared silently.
            android.widget.Toast.makeText(context, connectionError, android.widget.Toast.LENGTH_LONG).show()
            ringSDK?.clearConnectionError()
            com.bellavia.ring.data.RingState.userInitiatedRingConnect.value = false
        } else {
            ringSDK?.clearConnectionError()
        }
    }

    // 连接结束且未连上时停止扫描状态
    LaunchedEffect(connectionStatus.value.isConnecting) {
        // Runs whenever isConnecting changes. An attempt that ends without a connection re-enables
        // the scan button; one that ends connected is handled by the next effect, which closes the
        // sheet.
        if (!connectionStatus.value.isConnecting && !connectionStatus.value.isConnected) {
            isScanning = false
        }
    }

    // 连接成功后自动关闭指环面板
    LaunchedEffect(connectionStatus.value.isConnected) {
        // Only changes of isConnected restart this effect, so opening the sheet while already
        // connected keeps it open; it closes automatically only on a transition to connected.
        if (connectionStatus.value.isConnected) {
            showRingSheet = false
        }
    }

    // 从本地缓存读取昵称和头像
    var nickname by remember { mutableStateOf(LocalCache.get("user_nickname") ?: "") }
    // Both cache reads happen once for the composable's lifetime; a missing entry becomes an empty
    // string, which makes the header fall back to its placeholder name.
    var avatarUrl by remember { mutableStateOf(LocalCache.get("user_avatar_url") ?: "") }
    var constitutionType by remember { mutableStateOf("") }
    var moonPoints by remember { mutableStateOf(0) }
    var streakDays by remember { mutableStateOf(0) }

    // 编辑资料弹窗
    var showEditDialog by remember { mutableStateOf(false) }
    // Draft copies for the edit dialog, seeded from nickname and avatarUrl by the edit icon's
    // click handler, so cancelling leaves the displayed values untouched.
    var editNickname by remember { mutableStateOf("") }
    var editAvatarUrl by remember { mutableStateOf("") }
    // editSaving blocks dismissal and disables the confirm button while a save runs; saveProfile
    // resets it once the post returns, whatever the response code.
    var editSaving by remember { mutableStateOf(false) }
    var editErrorMsg by remember { mutableStateOf("") }

    // 隐私与安全 / 帮助与反馈 / 关于 弹窗
    var showPrivacyDialog by remember { mutableStateOf(false) }
    var showHelpDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }

    // 加载用户信息：云开发 API GET /api/user/profile
    LaunchedEffect(token) {
        // Restarts whenever token changes; a null token skips both the cached streak and the
        // network load, leaving the cached nickname and avatar. Only a positive integer restores
        // streakDays, so a cached "0" or non-numeric text leaves it at 0.
        if (token == null) return@LaunchedEffect
        // 先从 computed_streak_days 缓存恢复
        com.bellavia.ring.data.LocalCache.get("computed_streak_days")?.let { cached ->
            cached.toIntOrNull()?.let { if (it > 0) streakDays = it }
        }

        // Any exception, from the request or from parsing, is swallowed, so a failed load just
        // keeps the cached values on screen.
        try {
            val resp = BackendApiClient.get("/api/user/profile", emptyMap(), token)
            // A response is used only when code is 0 and data is present; anything else changes
            // nothing.
            if (resp.code == 0 && resp.data != null) {
                // resp.data is serialized with Gson and parsed into org.json so fields can be read
                // by name; if data is not a JSON object the constructor throws and the catch keeps
                // the old values.
                val json = org.json.JSONObject(Gson().toJson(resp.data))
                // optString yields an empty string for a missing key and empty values are skipped,
                // so the response cannot blank out a cached nickname or avatar; non-empty values
                // update both the state and the cache.
                json.optString("nickname").takeIf { it.isNotEmpty() }?.let {
                    nickname = it
                    com.bellavia.ring.data.LocalCache.put("user_nickname", it)
                }
                json.optString("avatar").takeIf { it.isNotEmpty() }?.let {
                    avatarUrl = it
                    com.bellavia.ring.data.LocalCache.put("user_avatar_url", it)
                }
                // constitutionType is kept only in memory, so each visit shows the placeholder
                // subtitle until this request succeeds.
                json.optString("constitutionType").takeIf { it.isNotEmpty() }?.let { constitutionType = it }
                // isNull is true both for a missing key and for JSON null, so either leaves
                // moonPoints unchanged; a non-numeric value makes getInt throw into the catch.
                if (!json.isNull("moonPoints")) moonPoints = json.getInt("moonPoints")
            }
        } catch (_: Exception) {}
    }

    // 登出确认弹窗
    if (showLogoutDialog) {
        // The toast and onLogout wait for the logout to finish. It runs outside the screen's scope,
        // which onLogout cancels by removing the screen.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("确认退出登录？", fontWeight = FontWeight.Bold) },
            text = { Text("退出后需要重新登录，本地数据会保留。", fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                        logoutProfile(context)
                        android.widget.Toast.makeText(context, "已退出登录", android.widget.Toast.LENGTH_SHORT).show()
                        onLogout()
                    }
                }) { Text("确认退出", color = warningCoral, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("取消", color = Stone400) }
            }
        )
    }

    // 编辑资料弹窗
    if (showEditDialog) {
        // Tapping outside or Cancel is ignored while editSaving is true, so the dialog stays open
        // until the running save has returned.
        AlertDialog(
            onDismissRequest = { if (!editSaving) showEditDialog = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("编辑资料", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = editNickname,
                        onValueChange = { editNickname = it },
                        label = { Text("用户名") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The avatar URL is sent exactly as typed, untrimmed; an empty field is posted
                    // as an empty avatar.
                    OutlinedTextField(
                        value = editAvatarUrl,
                        onValueChange = { editAvatarUrl = it },
                        label = { Text("头像 URL") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Only the empty-name check sets this text; a failed save sets no message and
                    // just re-enables the confirm button.
                    if (editErrorMsg.isNotEmpty()) {
                        Text(editErrorMsg, fontSize = 12.sp, color = warningCoral)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val trimmed = editNickname.trim()
                        if (trimmed.isEmpty()) {
                            // A name of only spaces, for example "   ", trims to empty and stops
                            // here without calling the server; otherwise the trimmed name is what
                            // gets saved.
                            editErrorMsg = "用户名不能为空"
                            return@TextButton
                        }
                        editSaving = true
                        editErrorMsg = ""
                        scope.launch {
                            // The setter lambdas let saveProfile write this composable's state
                            // without holding it. On success the draft is reset to the trimmed
                            // name, and because the call runs in the screen's scope, leaving the
                            // screen cancels a pending save.
                            saveProfile(trimmed, token, editAvatarUrl, { nickname = it }, { avatarUrl = it }, { showEditDialog = it }, { editNickname = it }, { editSaving = it })
                        }
                    },
                    enabled = !editSaving
                ) { SaveButtonContent(remember { mutableStateOf(false) }.also { it.value = editSaving }) }
            },
            dismissButton = {
                TextButton(onClick = { if (!editSaving) showEditDialog = false }) { Text("取消", color = Stone400) }
            }
        )
    }

    // 隐私与安全弹窗
    if (showPrivacyDialog) {
        // Static dialog: its content is fixed strings passed to InfoSection, and both tapping
        // outside and the button only clear the flag.
        AlertDialog(
            onDismissRequest = { showPrivacyDialog = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("隐私与安全", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    InfoSection(title = "数据加密", body = "所有数据均使用 TLS 1.3 加密传输，密钥由临时密钥服务颁发，传输密钥每次请求动态生成，无法复用。")
                    InfoSection(title = "身份认证", body = "您的登录态由微信 openid 标识，微信官方校验身份，不存储明文密码。")
                    InfoSection(title = "健康数据", body = "原始数据优先存储在本地，仅在您主动同步时上传至您的私有服务器，不被用于广告或第三方共享。")
                    InfoSection(title = "数据删除", body = "设置 → 数据管理 → 注销账号，可永久删除所有云端数据；本地数据可在系统清除。")
                }
            },
            confirmButton = { TextButton(onClick = { showPrivacyDialog = false }) { Text("知道了", color = Stone400) } }
        )
    }

    // 帮助与反馈弹窗
    if (showHelpDialog) {
        // Same static pattern as the privacy dialog, with a 12dp gap between sections instead of
        // 10dp.
        AlertDialog(
            onDismissRequest = { showHelpDialog = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("帮助与反馈", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    InfoSection(title = "常见问题 FAQ", body = "戒指未连接？请确认蓝牙已开启并靠近戒指（5 米内），必要时在我的指环中重新扫描。\n\nAI 报告为何迟迟未生成？初次生成或复杂体质可能需要 5-15 秒，页面会自动轮询。\n\n蓝月亮礼包如何使用？在首页或本页徽章处点击「购买」即可赠送月亮积分。")
                    InfoSection(title = "查看引导", body = "如需重看新手引导，请进医生设置 → 新手引导。")
                    InfoSection(title = "反馈建议", body = "感谢您的反馈！请通过小程序内置的反馈通道提交，我们会尽快回复。")
                    InfoSection(title = "客服电话", body = "400-XXX-XXXX（工作日 9:00-18:00，仅 GMT+8）")
                }
            },
            confirmButton = { TextButton(onClick = { showHelpDialog = false }) { Text("知道了", color = Stone400) } }
        )
    }

    // 关于弹窗
    if (showAboutDialog) {
        // The body comes from aboutDialogText with the same appVersion that the menu subtitle
        // shows.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("关于轻知指环", fontWeight = FontWeight.Bold) },
            text = { aboutDialogText(appVersion) },
            confirmButton = { TextButton(onClick = { showAboutDialog = false }) { Text("知道了", color = Stone400) } }
        )
    }

    // 我的指环面板
    if (showRingSheet) {
        // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
        // at a half-expanded state.
        ModalBottomSheet(
            onDismissRequest = { showRingSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            val sheetScrollState = rememberScrollState()
            // The column is capped at 90% of the available height and scrolls on its own, so a
            // long device list stays reachable inside the sheet.
            Column(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).verticalScroll(sheetScrollState).padding(horizontal = 24.dp).padding(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("我的指环", fontSize = 18.sp, fontWeight = FontWeight.Black, color = textMain)
                    IconButton(onClick = { showRingSheet = false }) {
                        Text("✕", fontSize = 18.sp, color = Stone400)
                    }
                }

                // 连接状态卡片
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = if (connectionStatus.value.isConnected) Color(0xFFE8F5E9) else Stone50
                ) {
                    // ProfileScreenStatusRow is given the status, the SDK and a setter for
                    // isScanning, and the value it returns is invoked right away to draw the
                    // card's content.
                    ProfileScreenStatusRow(connectionStatus, ringSDK) { isScanning = it }()
                }

                // 操作按钮
                if (!connectionStatus.value.isConnected) {
                    // Tapping sets isScanning before asking the SDK to scan, which disables the
                    // button at once; the connecting effect above re-enables it when an attempt
                    // ends without a connection.
                    Button(
                        onClick = { isScanning = true; ringSDK?.startScanning() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isScanning,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            disabledContainerColor = Stone400.copy(alpha = 0.45f),
                            disabledContentColor = Color.White.copy(alpha = 0.85f),
                        )
                    ) { with(ProfileScreenScanIndicator(isScanning)) { invoke() } }
                }

                // 可用设备列表
                if (!connectionStatus.value.isConnected && scannedDevices.value.isNotEmpty()) {
                    // Shown only while disconnected and once at least one device has been found;
                    // the list is read from RingState on each recomposition.
                    Text("发现的设备", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Stone400, letterSpacing = 1.sp)
                    for (device in scannedDevices.value) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = Stone50
                        ) {
                            // DeviceRowContent receives the MutableState objects for the
                            // connecting address and the scanning flag rather than their current
                            // values.
                            DeviceRowContent(device, connectionStatus, connectingDeviceAddress, ringSDK, isScanningState)()
                        }
                    }
                }

            }
        }
    }

    // Rebuilt on every recomposition; the ring subtitle comes from RingState and the About
    // subtitle from appVersion. ProfileMenuContent receives this list together with four setters,
    // in order: ring sheet, privacy, help, about.
    val menuItems = listOf(
        ProfileMenuItem(Icons.Default.Contactless, "我的指环", com.bellavia.ring.data.RingState.ringMenuSubtitle),
        ProfileMenuItem(Icons.Default.VerifiedUser, "隐私与安全", "端到端加密保护"),
        ProfileMenuItem(Icons.Default.HelpCenter, "帮助与反馈", "常见问题与反馈"),
        ProfileMenuItem(Icons.Default.Info, "关于轻知指环", "版本 v$appVersion"),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(warmBeige)
            .verticalScroll(rememberScrollState())
    ) {
        // statusBarsPadding pushes the header below the system status bar, and the back button is
        // overlaid at the top-left corner of this same Box.
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
            // 顶部返回按钮
            Box(
                modifier = Modifier
                    .padding(24.dp)
                    .size(40.dp)
                    .align(Alignment.TopStart)
            ) {
                // clickable covers the whole 40dp Surface, so the entire rounded square is the
                // touch target for onBack.
                Surface(
                    modifier = Modifier.fillMaxSize().clickable(onClick = onBack),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("←", fontSize = 14.sp, color = Stone500)
                    }
                }
            }

            // 头像 + 昵称
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
                    .padding(top = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 头像容器
                Surface(
                    modifier = Modifier.size(96.dp),
                    shape = RoundedCornerShape(40.dp),
                    color = Color.White,
                    tonalElevation = 8.dp
                ) {
                    // avatarUrl is passed straight to Coil as the model; the image is cropped to
                    // fill the 96dp surface, clipped to a 36dp-radius shape and given a 4dp white
                    // border.
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "用户头像",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(36.dp))
                            .border(4.dp, Color.White, RoundedCornerShape(40.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = nickname.ifEmpty { "未设置用户名" },
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                        color = textMain,
                        letterSpacing = (-0.5).sp
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = "编辑",
                        tint = Stone400,
                        modifier = Modifier
                            .size(18.dp)
                            .clickable {
                                // Copies the displayed values into the drafts and clears any
                                // earlier error before opening, so each edit starts from what is
                                // currently shown.
                                editNickname = nickname
                                editAvatarUrl = avatarUrl
                                editErrorMsg = ""
                                showEditDialog = true
                            }
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // 副标题：体质类型
                Text(
                    text = constitutionType.ifEmpty { "健康追踪中" },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = primary,
                    letterSpacing = 2.sp
                )
                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        // 菜单列表
        Spacer(modifier = Modifier.height(8.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(40.dp),
            color = Color.White.copy(alpha = 0.7f)
        ) {
            // Each lambda sets one of the flags declared above; the matching dialog or sheet
            // appears on the next recomposition because those flags are checked near the top of
            // this function.
            ProfileMenuContent(menuItems, { showRingSheet = it }, { showPrivacyDialog = it }, { showHelpDialog = it }, { showAboutDialog = it })
        }

        // 退出登录
        Spacer(modifier = Modifier.height(16.dp))
        // Tapping anywhere on the card only opens the confirmation dialog; the logout itself runs
        // from that dialog's confirm button.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clickable(onClick = { showLogoutDialog = true }),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.5f)
        ) {
            Row(
                modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Default.Logout, contentDescription = "退出", tint = warningCoral.copy(alpha = 0.6f), modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text("退出登录", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = warningCoral.copy(alpha = 0.6f))
            }
        }

        // 底部品牌标识
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("AI轻知指环", fontSize = 10.sp, fontWeight = FontWeight.Black, color = Stone400.copy(alpha = 0.4f), letterSpacing = 4.sp)
            Text("Made with Love for Her Health", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = Stone400.copy(alpha = 0.4f))
        }

        // Extra space at the end of the scrolling column so the brand footer is not the last
        // visible edge.
        Spacer(modifier = Modifier.height(80.dp))
    }
}

/**
 * Stacks a large bold value over a small spaced label, centred, with 20dp padding on each side.
 */
@Composable
private fun StatItem(value: String, label: String) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Black, color = textMain)
        Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Stone400, letterSpacing = 1.sp)
    }
}

/**
 * Draws a 1dp-wide, 24dp-tall Stone200 bar.
 */
@Composable
private fun VerticalDivider() {
    Box(
        modifier = Modifier
            .height(24.dp)
            .width(1.dp)
            .background(Stone200)
    )
}

/**
 * Bold title over a grey body, 2dp apart; the privacy and help dialogs build their content from
 * it.
 */
@Composable
internal fun InfoSection(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = textMain)
        Text(body, fontSize = 12.sp, color = Stone400, lineHeight = 18.sp)
    }
}

/**
 * 关于弹窗正文：版本号与简介。
 */
@Composable
private fun aboutDialogText(appVersion: String) {
    Text("版本 v$appVersion\n\n轻知指环陪伴女性记录经期、睡眠与体征，结合中医辨证提供日常养护建议。", fontSize = 13.sp, color = Stone400, lineHeight = 20.sp)
}

/**
 * 保存用户名与头像：上传到 /api/user/profile，成功后写入本地缓存并关闭弹窗；失败时保留弹窗。
 */
private suspend fun saveProfile(
    nickname: String,
    token: String?,
    avatarUrl: String,
    setNickname: (String) -> Unit,
    setAvatarUrl: (String) -> Unit,
    setShowEditDialog: (Boolean) -> Unit,
    setEditNickname: (String) -> Unit,
    setEditSaving: (Boolean) -> Unit,
) {
    // Both fields are always sent together, so an unchanged avatar is posted again alongside a new
    // name; only the response code decides success.
    val resp = BackendApiClient.post("/api/user/profile", mapOf("nickname" to nickname, "avatar" to avatarUrl), token)
    // On code 0 the cache, the displayed values and the draft are all set to what was sent and the
    // dialog closes; any other code leaves the dialog, the drafts and the displayed values as they
    // were.
    if (resp.code == 0) {
        LocalCache.put("user_nickname", nickname)
        LocalCache.put("user_avatar_url", avatarUrl)
        setNickname(nickname)
        setAvatarUrl(avatarUrl)
        setEditNickname(nickname)
        setShowEditDialog(false)
    }
    // Runs for every response that returns, re-enabling the confirm button; after a failure the
    // dialog stays open with the user's edits intact.
    setEditSaving(false)
}
