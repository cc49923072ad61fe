/*
 * Decides what the app shows at launch and keeps that choice current: a loading spinner, the login
 * screen, profile onboarding, the user tab shell or the doctor app. RootApp holds the session in
 * remembered states (token, role, profile, startup and check flags), and several LaunchedEffects
 * keyed on those states restore the session, look up the role, load the profile and run the
 * startup sync. The routing at the end of RootApp reads the same states. RootApp also runs the
 * app-upgrade flow: a dialog that downloads or reuses an APK, plus a resume observer that retries
 * the install after the user grants install permission. UserApp hosts the tabs, and draws sync,
 * recovery, profile, chat and connecting overlays above them from RingState.
 */
package com.bellavia.ring

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.Gson
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppRole
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.MonitoringOverview
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.network.AppUpgradeInfo
import com.bellavia.ring.data.network.AppUpgradeInstaller
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.network.SessionCache
import com.bellavia.ring.data.repository.HealthDataSyncRepository
import com.bellavia.ring.ui.components.BottomNavBar
import com.bellavia.ring.ui.screens.ConsultationScreen
import com.bellavia.ring.ui.screens.DoctorApp
import com.bellavia.ring.ui.screens.DoctorChatScreen
import com.bellavia.ring.ui.screens.EncyclopediaScreen
import com.bellavia.ring.ui.screens.LoginScreen
import com.bellavia.ring.ui.screens.MonitoringScreen
import com.bellavia.ring.ui.screens.OnboardingScreen
import com.bellavia.ring.ui.screens.ProfileScreen
import com.bellavia.ring.ui.screens.TCMAnalysisScreen
import com.bellavia.ring.ui.screens.WellnessScreen
import com.bellavia.ring.ui.theme.TcmBackground
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Every state declared here is remembered only for the lifetime of this composition, except
 * lastUpdateCheckTime. Logging out or switching role clears token, role and profile, which sends
 * routing back to the login screen.
 */
@Composable
fun RootApp() {
    val context = LocalContext.current
    val role = remember { mutableStateOf<AppRole?>(null) }
    val userProfile = remember { mutableStateOf<UserProfile?>(null) }
    val profileChecked = remember { mutableStateOf(false) }
    val authToken = remember { mutableStateOf<String?>(null) }
    val loggedInPhone = remember { mutableStateOf<String?>(null) }
    val appUpgradeInfo = remember { mutableStateOf<AppUpgradeInfo?>(null) }
    // This is rememberSaveable, so it survives configuration changes. In this file its only writer
    // is checkAppUpgrade, which gets the state passed in. The value 0 means no check has been
    // recorded yet.
    val lastUpdateCheckTime = rememberSaveable { mutableLongStateOf(0L) }
    val upgradeDownloading = remember { mutableStateOf(false) }
    val upgradeProgress = remember { mutableStateOf(0) }
    val downloadedApkFile = remember { mutableStateOf<File?>(null) }
    val downloadedApkVersion = remember { mutableStateOf<String?>(null) }
    val pendingAutoInstall = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The value is read during composition, so the effect below restarts each time the message
    // changes.
    val giveUpMessage = RingState.autoConnectGiveUpMessage.value
    LaunchedEffect(giveUpMessage) {
        // Clearing the message at the end of the block returns the key to null. The same text can
        // then trigger the effect again the next time auto-connect gives up.
        giveUpMessage?.let { message ->
            // Skip the toast while connection error toasts are suppressed
            if (!RingState.suppressConnectionErrorToast.value) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
            // Clear the message once handled
            RingState.autoConnectGiveUpMessage.value = null
        }
    }
    // startupDone stays false until the session-restore effect finishes. Routing shows a spinner
    // until then, and the role-lookup effect and the startup-sync effect do nothing while it is
    // false.
    val startupDone = remember { mutableStateOf(false) }
    // This flag is true only while the role-lookup effect waits for /api/user/me. Routing shows a
    // spinner during that wait.
    val checkingRole = remember { mutableStateOf(false) }

    // 8 × 60 × 60 × 1000 = 28,800,000 ms, which is eight hours between resume-triggered upgrade
    // checks.
    val autoUpgradeDialogInterval = 8 * 60 * 60 * 1000L

    // The launch-time effect and the resume observer share this lambda, so both run the check the
    // same way in the composition's coroutine scope.
    val checkAppUpgradeNow: () -> Job = {
        scope.launch {
            checkAppUpgrade(context, appUpgradeInfo, lastUpdateCheckTime)
        }
    }

    // Runs one upgrade check on first composition, whatever time is already stored.
    LaunchedEffect(Unit) {
        checkAppUpgradeNow()
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val now = System.currentTimeMillis()
                // If no check has been stored, elapsed is 0 and a resume does not re-check. For
                // example, with a stored time 9 h old, elapsed is 32,400,000 ms, which is over
                // 28,800,000, so a check runs.
                val elapsed = lastUpdateCheckTime.longValue.let { last ->
                    if (last == 0L) 0L else now - last
                }
                if (elapsed > autoUpgradeDialogInterval) {
                    checkAppUpgradeNow()
                }
            }
        }
        // onDispose removes the observer, so a new lifecycle owner never leaves two observers
        // registered.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Auto session restore
    LaunchedEffect(Unit) {
        // With no stored token the user goes straight to login: startupDone becomes true while
        // role stays null.
        val token = AuthManager.getToken(context)
        if (token == null) {
            startupDone.value = true
            return@LaunchedEffect
        }
        // A call counts as success only when code is 0 and data is non-null. Any other result is
        // split below into auth errors and other failures.
        val resp = BackendApiClient.get("/api/user/me", token = token)
        if (resp.code == 0 && resp.data != null) {
            // resp.data is serialized to JSON and parsed back so the opt* readers can supply
            // defaults for missing fields. A missing isDoctor flag means the user role.
            val sessionJson = JSONObject(Gson().toJson(resp.data))
            // These writes change the keys of the role and profile effects. Both effects skip
            // their requests here: the role effect because startupDone is still false, the profile
            // effect if a cached profile is already in place.
            authToken.value = token
            val isDoctor = sessionJson.optBoolean("isDoctor", false)
            val sessionRole = if (isDoctor) AppRole.DOCTOR else AppRole.USER
            role.value = sessionRole
            SessionCache.saveRole(context, sessionRole)
            // The raw created_at value is passed as is, so it may be null when the field is
            // absent.
            HealthDataSyncRepository.saveUserCreatedAt(context, sessionJson.opt("created_at"))
            val userPhone = sessionJson.optString("phone", "")
            // 初始化 + 上报启动/会话事件
            AnalyticsTracker.init(context, token, "1.6.6")
            AnalyticsTracker.track(
                eventType = "app_open",
                screen = "App",
                action = "启动恢复会话",
                eventData = mapOf("phone" to userPhone, "role" to if (isDoctor) "doctor" else "user")
            )
            // Only users have a profile. Preloading the cached one marks profileChecked, and the
            // profile effect returns without a request once it sees a non-null profile.
            if (!isDoctor) {
                val profile = SessionCache.loadProfile(context)
                if (profile != null) {
                    userProfile.value = profile
                    profileChecked.value = true
                }
            }
        } else {
            // On an auth error the stored session is cleared and authToken stays null, so the
            // login screen follows.
            if (resp.isAuthError()) {
                AuthManager.logout(context)
            } else {
                // Any other failure is treated as offline, and the session is rebuilt from
                // SessionCache with the same token.
                restoreOfflineSession(
                    context = context,
                    token = token,
                    setAuthToken = { authToken.value = it },
                    setRole = { role.value = it },
                    setUserProfile = { userProfile.value = it },
                    setProfileChecked = { profileChecked.value = it }
                )
            }
        }
        // This runs on every path, including no token and logout, so the spinner always gives way
        // to routing. It also restarts the startup-sync effect, which is keyed on this flag.
        startupDone.value = true
    }

    // Reset the ring recovery gate once the session is gone
    LaunchedEffect(authToken.value) {
        // The startupDone check keeps the gate from being cleared at launch, when the token is
        // still null. After a logout or role switch, the token drops to null and the gate is
        // cleared. If there was no token at launch, the token never changes, so this effect does
        // not run again.
        if (authToken.value == null && startupDone.value) {
            HealthDataSyncRepository.clearRecoveryGate(context)
        }
    }

    // Fetch role if token exists but role is null
    LaunchedEffect(authToken.value) {
        // This handles a token that arrives after startup with no role, which is the case right
        // after LoginScreen succeeds. During startup the restore effect sets the role itself, and
        // this guard keeps a second /api/user/me call from racing it.
        if (!startupDone.value) return@LaunchedEffect
        val token = authToken.value ?: return@LaunchedEffect
        if (role.value != null) return@LaunchedEffect

        // Routing shows a spinner while this is true. It is reset at the end of every branch.
        checkingRole.value = true
        val resp = BackendApiClient.get("/api/user/me", token = token)
        if (resp.code == 0 && resp.data != null) {
            val sessionJson = JSONObject(Gson().toJson(resp.data))
            val isDoctor = sessionJson.optBoolean("isDoctor", false)
            val detectedRole = if (isDoctor) AppRole.DOCTOR else AppRole.USER
            role.value = detectedRole
            SessionCache.saveRole(context, detectedRole)
            HealthDataSyncRepository.saveUserCreatedAt(context, sessionJson.opt("created_at"))
        } else if (!resp.isAuthError()) {
            // 网络错误：走缓存降级，与主流程保持一致
            restoreOfflineSession(
                context = context,
                token = token,
                setAuthToken = { authToken.value = it },
                setRole = { role.value = it },
                setUserProfile = { userProfile.value = it },
                setProfileChecked = { profileChecked.value = it }
            )
        } else {
            // Clearing authToken restarts this effect, which returns at once because the token is
            // now null. It also triggers the recovery-gate reset.
            AuthManager.logout(context)
            authToken.value = null
        }
        checkingRole.value = false
    }

    // 用户角色后台加载画像
    LaunchedEffect(role.value, authToken.value) {
        // This runs only for the user role with a token. Doctors and logged-out states are left
        // alone.
        if (role.value != AppRole.USER || authToken.value == null) return@LaunchedEffect
        if (userProfile.value != null) {
            profileChecked.value = true
            return@LaunchedEffect
        }
        // Setting this false makes routing show the spinner instead of onboarding while the
        // request runs.
        profileChecked.value = false
        val token = authToken.value!!
        val resp = BackendApiClient.get("/api/user/profile", token = token)
        if (resp.code == 0 && resp.data != null) {
            val profileJson = JSONObject(Gson().toJson(resp.data))
            // If the response cannot be parsed into a profile, userProfile stays null. Once the
            // check finishes, routing then shows onboarding.
            val profile = SessionCache.parseProfileFromApi(profileJson)
            if (profile != null) {
                userProfile.value = profile
                SessionCache.saveProfile(context, profile)
            }
        } else if (!resp.isAuthError()) {
            // 网络错误，使用缓存画像；null 时 profileChecked=true → Onboarding
            SessionCache.loadProfile(context)?.let { userProfile.value = it }
        } else {
            // 认证失败，登出并回到登录
            AuthManager.logout(context)
            // Clearing both token and role sends routing to the login screen. The profile effect
            // restarts but returns at once because the role is no longer USER.
            authToken.value = null
            role.value = null
        }
        // The flag is set true on every path. Routing then picks onboarding or UserApp by whether
        // userProfile is null.
        profileChecked.value = true
    }

    // The sync waits for startup to finish and runs again for each new non-null token, for example
    // after logging in again. The work runs on the IO dispatcher so it stays off the main thread.
    LaunchedEffect(startupDone.value, authToken.value) {
        if (!startupDone.value) return@LaunchedEffect
        val token = authToken.value ?: return@LaunchedEffect
        withContext(Dispatchers.IO) {
            runStartupSync(context, token)
        }
    }

    // The dialog is shown exactly while appUpgradeInfo is non-null. Each path below that sets it
    // to null closes the dialog.
    appUpgradeInfo.value?.let { info ->
        val hasValidUpgradeUrl = info.downloadUrl.isNotBlank()
        // A forced update is honoured only when there is a URL to download from. For example,
        // forceUpdate true with a blank downloadUrl gives canForceUpdate false.
        val canForceUpdate = info.forceUpdate && hasValidUpgradeUrl
        AlertDialog(
            onDismissRequest = {
                if (!info.forceUpdate && !upgradeDownloading.value) {
                    // Tapping outside or pressing back closes the dialog only for optional updates
                    // and only when no download is running.
                    appUpgradeInfo.value = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (upgradeDownloading.value) return@TextButton
                        if (!hasValidUpgradeUrl) {
                            // With a blank URL, canForceUpdate is always false here, so this
                            // branch closes the dialog and nothing is downloaded.
                            if (!canForceUpdate) {
                                appUpgradeInfo.value = null
                            }
                            return@TextButton
                        }
                        val cachedApk = downloadedApkFile.value
                        if (cachedApk != null &&
                            downloadedApkVersion.value == info.appVersion &&
                            cachedApk.exists()
                        ) {
                            try {
                                // An APK already downloaded for this same appVersion and still on
                                // disk is installed directly, without downloading again.
                                val started = AppUpgradeInstaller.launchInstall(context, cachedApk)
                                if (started) {
                                    // After the installer starts, an optional update closes the
                                    // dialog. A forceable one leaves it showing.
                                    if (!canForceUpdate) {
                                        appUpgradeInfo.value = null
                                    }
                                } else {
                                    // A false result means the installer did not start. The helper
                                    // either waits for the install permission or gives up.
                                    handleInstallNotStarted(
                                        context = context,
                                        pendingAutoInstall = pendingAutoInstall,
                                        upgradeDownloading = upgradeDownloading,
                                        appUpgradeInfo = appUpgradeInfo
                                    )
                                }
                            } catch (e: Exception) {
                                // Any exception resets pending install, download state and the
                                // dialog before the toast. The exception message is shown when
                                // there is one, otherwise a generic failure text.
                                dismissUpgradeOnError(
                                    pendingAutoInstall = pendingAutoInstall,
                                    upgradeDownloading = upgradeDownloading,
                                    appUpgradeInfo = appUpgradeInfo
                                )
                                Toast.makeText(
                                    context,
                                    e.message ?: "安装失败，请稍后重试",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // The download runs in the composition scope. It receives the states
                            // as MutableState references so it can update progress, the cached
                            // file and version, and the dialog from outside composition.
                            scope.launch {
                                downloadUpdate(
                                    context = context,
                                    info = info,
                                    upgradeDownloading = upgradeDownloading,
                                    upgradeProgress = upgradeProgress,
                                    canForceUpdate = canForceUpdate,
                                    downloadedApkFile = downloadedApkFile,
                                    downloadedApkVersion = downloadedApkVersion,
                                    pendingAutoInstall = pendingAutoInstall,
                                    appUpgradeInfo = appUpgradeInfo
                                )
                            }
                        }
                    }
                ) {
                    // The label depends on two things: a forced update that is not downloading
                    // gets the urgent label, any other idle case gets the plain update label, and
                    // a running download shows the downloading label.
                    Text(
                        text = when {
                            !upgradeDownloading.value && info.forceUpdate -> "立即更新"
                            !upgradeDownloading.value -> "更新"
                            else -> "下载中"
                        }
                    )
                }
            },
            dismissButton = if (info.forceUpdate) {
                // Forced updates have no dismiss button. Such a dialog closes only through the
                // confirm and error paths.
                null
            } else {
                {
                    // The later button is disabled during a download, matching the guard in
                    // onDismissRequest.
                    TextButton(
                        onClick = { appUpgradeInfo.value = null },
                        enabled = !upgradeDownloading.value
                    ) {
                        Text("稍后")
                    }
                }
            },
            title = { Text(info.title, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val scrollState = rememberScrollState()
                    // The release notes are capped at 240 dp tall and scroll, so long notes cannot
                    // push the buttons off screen.
                    Text(
                        text = "最新版本：${info.appVersion}\n\n${info.updateContent}",
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .verticalScroll(scrollState)
                    )
                    if (upgradeDownloading.value) {
                        Text(
                            "下载中：${upgradeProgress.value}%",
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                            color = TcmTextSecondary
                        )
                        // The percent is turned into a clamped fraction. For example, 42 gives
                        // 0.42, 130 gives 1.0 and -3 gives 0.0.
                        LinearProgressIndicator(
                            progress = { (upgradeProgress.value / 100f).coerceIn(0f, 1f) },
                            color = TcmPrimary,
                            trackColor = TcmPrimary.copy(alpha = 0.15f),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }

    // 未知安装源授权页返回后自动安装
    DisposableEffect(
        lifecycleOwner,
        appUpgradeInfo.value,
        downloadedApkFile.value,
        downloadedApkVersion.value,
        pendingAutoInstall.value,
        upgradeDownloading.value
    ) {
        // The observer is rebuilt whenever any key above changes. It acts only on ON_RESUME, which
        // is when the user comes back from the system install-permission screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // It does nothing unless an install is pending and no download is running.
            if (!pendingAutoInstall.value || upgradeDownloading.value) return@LifecycleEventObserver
            val info = appUpgradeInfo.value ?: return@LifecycleEventObserver
            val cachedApk = downloadedApkFile.value ?: return@LifecycleEventObserver
            // If the cached APK is for another version or has been deleted, it stops and leaves
            // pendingAutoInstall set.
            if (downloadedApkVersion.value != info.appVersion || !cachedApk.exists()) {
                return@LifecycleEventObserver
            }
            try {
                val started = AppUpgradeInstaller.launchInstall(context, cachedApk)
                // Once the installer starts, the pending flag is cleared so later resumes do not
                // relaunch it. canForce repeats the dialog's rule: forced only with a non-blank
                // URL.
                if (started) {
                    pendingAutoInstall.value = false
                    val canForce = info.forceUpdate && info.downloadUrl.isNotBlank()
                    if (!canForce) {
                        appUpgradeInfo.value = null
                    }
                } else if (!AppUpgradeInstaller.needsInstallPermission(context)) {
                    pendingAutoInstall.value = false
                    appUpgradeInfo.value = null
                    Toast.makeText(context, "安装失败，请稍后重试", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Exceptions end the pending install and close the dialog, with no toast.
                pendingAutoInstall.value = false
                appUpgradeInfo.value = null
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Routing
    if (!startupDone.value || checkingRole.value) {
        Box(modifier = Modifier.fillMaxSize().background(TcmBackground), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = TcmPrimary)
        }
        return
    }

    when (role.value) {
        // Login sets only the token and phone, leaving role null. That token change starts the
        // role-lookup effect, which then routes by role.
        null -> LoginScreen(
            onLoginSuccess = { token, phone ->
                authToken.value = token
                loggedInPhone.value = phone
                AnalyticsTracker.init(context, token, "1.6.6")
                AnalyticsTracker.track(
                    eventType = "login",
                    screen = "Auth",
                    action = "登录成功",
                    eventData = mapOf("phone" to phone)
                )
            }
        )
        AppRole.USER -> {
            // This spinner shows while the profile effect is fetching, or after an offline restore
            // that found no cached profile.
            if (!profileChecked.value) {
                Box(
                    modifier = Modifier.fillMaxSize().background(TcmBackground),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = TcmPrimary)
                }
            } else if (userProfile.value == null) {
                // A user with no profile after the check gets onboarding. The finished profile is
                // stored in state and in SessionCache.
                OnboardingScreen(
                    token = authToken.value,
                    onComplete = { profile ->
                        userProfile.value = profile
                        SessionCache.saveProfile(context, profile)
                    }
                )
            } else {
                // onSwitchRole clears the tracker token and all session states. Routing returns to
                // login, and the token dropping to null clears the recovery gate.
                UserApp(
                    profile = userProfile.value!!,
                    token = authToken.value,
                    onSwitchRole = {
                        AnalyticsTracker.token = null
                        authToken.value = null
                        role.value = null
                        userProfile.value = null
                        profileChecked.value = false
                    },
                    onProfileUpdate = { newProfile ->
                        userProfile.value = newProfile
                        SessionCache.saveProfile(context, newProfile)
                    }
                )
            }
        }
        AppRole.DOCTOR -> {
            // The doctor app gets the same reset as the user app, so both roles end on the login
            // screen.
            DoctorApp(
                token = authToken.value,
                onSwitchRole = {
                    AnalyticsTracker.token = null
                    authToken.value = null
                    role.value = null
                    userProfile.value = null
                    profileChecked.value = false
                }
            )
        }
    }
}

/**
 * Resets all three upgrade states together. Clearing appUpgradeInfo closes the dialog, even for
 * forced updates.
 */
internal fun dismissUpgradeOnError(
    pendingAutoInstall: MutableState<Boolean>,
    upgradeDownloading: MutableState<Boolean>,
    appUpgradeInfo: MutableState<AppUpgradeInfo?>
) {
    pendingAutoInstall.value = false
    upgradeDownloading.value = false
    appUpgradeInfo.value = null
}

/**
 * Called when launchInstall returns false. When install permission is missing, it sets
 * pendingAutoInstall and leaves the dialog up, so the resume observer can install after the user
 * grants access. Otherwise the upgrade is abandoned with a toast.
 */
internal fun handleInstallNotStarted(
    context: Context,
    pendingAutoInstall: MutableState<Boolean>,
    upgradeDownloading: MutableState<Boolean>,
    appUpgradeInfo: MutableState<AppUpgradeInfo?>
) {
    if (AppUpgradeInstaller.needsInstallPermission(context)) {
        pendingAutoInstall.value = true
        Toast.makeText(context, "请先允许安装未知应用，授权后返回将自动安装", Toast.LENGTH_LONG).show()
    } else {
        dismissUpgradeOnError(pendingAutoInstall, upgradeDownloading, appUpgradeInfo)
        Toast.makeText(context, "安装失败，请稍后重试", Toast.LENGTH_LONG).show()
    }
}

/**
 * The user-role shell: animated tab content above BottomNavBar, plus overlays stacked in
 * composition order (sync banner, recovery banner, profile page, doctor chat, connecting scrim).
 * Later overlays draw on top of earlier ones.
 */
@Composable
private fun UserApp(
    profile: UserProfile,
    token: String?,
    onSwitchRole: () -> Unit,
    onProfileUpdate: (UserProfile) -> Unit
) {
    val context = LocalContext.current
    // Every new UserApp composition starts on the monitoring tab.
    val activeTab = remember { mutableStateOf(AppTab.MONITORING) }
    val showProfile = remember { mutableStateOf(false) }
    // A null value means no tab has been recorded yet, so the first monitoring view does not count
    // as a switch back.
    val prevTab = remember { mutableStateOf<AppTab?>(null) }

    // Track tab screen views
    LaunchedEffect(activeTab.value) {
        AnalyticsTracker.track(
            eventType = "screen_view",
            screen = activeTab.value.name,
            action = "切换到${activeTab.value.name}页"
        )
        // A silent history sync runs only when the user returns to monitoring from another tab.
        // For example, TCM to MONITORING syncs, but the first appearance (prevTab null) does not.
        if (activeTab.value == AppTab.MONITORING && prevTab.value != null && prevTab.value != AppTab.MONITORING) {
            (context.applicationContext as? RingHealthApplication)?.ringSDK?.syncHistorySilently("switch to monitoring tab")
        }
        // prevTab is updated after the check, so the check above sees the tab the user left.
        prevTab.value = activeTab.value
    }
    val showDoctorChat = remember { mutableStateOf(false) }
    // An empty id keeps the chat overlay hidden even if showDoctorChat is true.
    val doctorChatConsultId = remember { mutableStateOf("") }

    // Read SDK state from RingState
    val healthData = RingState.healthData
    val connectionStatus = RingState.connectionStatus
    val historySyncActive = RingState.historySyncActive
    val historySyncProgress = RingState.historySyncProgress
    val historyRecoveryActive = RingState.historyRecoveryActive
    // The displayed recovery fraction moves linearly to each new target over 600 ms instead of
    // jumping.
    val recoveryProgress by animateFloatAsState(
        targetValue = RingState.historyRecoveryProgress.value,
        animationSpec = tween(durationMillis = 600, easing = LinearEasing),
        label = "recoveryProgress"
    )
    val isUserInitiatedRingConnect = RingState.userInitiatedRingConnect

    // hrv is shown with a unit suffix, so 45 becomes "45 ms". The other values use the display
    // strings already on healthData.
    val latestOverview = when {
        // When disconnected, every field shows "--". sleep and stress are always "--" even when
        // connected.
        !connectionStatus.value.isConnected -> MonitoringOverview("--", "--", "--", "--", "--", "--")
        else -> MonitoringOverview(
            hrv = healthData.value?.hrv?.let { "${it} ms" } ?: "--",
            temperature = healthData.value?.temperatureDisplay ?: "--",
            heartRate = healthData.value?.heartRateDisplay ?: "--",
            sleep = "--",
            stress = "--",
            bloodOxygen = healthData.value?.bloodOxygenDisplay ?: "--"
        )
    }
    // The overview is published to AppState only after a composition is applied, so a discarded
    // composition never writes a value.
    SideEffect {
        AppState.monitoringOverview = latestOverview
    }

    // The birth year is cached as a string and rewritten only when it changes.
    LaunchedEffect(profile.birthYear) {
        LocalCache.put("user_birth_year", profile.birthYear.toString())
    }

    // This flag records that a sync has been seen running. Alerts queued before any sync are held
    // until a sync starts and then ends.
    val wasSyncingForAlert = remember { mutableStateOf(false) }
    LaunchedEffect(historySyncActive.value) {
        if (historySyncActive.value) wasSyncingForAlert.value = true
    }
    val pendingPostSyncAlerts = AppState.pendingPostSyncAlertMessages
    // The dialog needs three things: a sync seen, the sync now finished, and at least one pending
    // message. For example, sync true then false with two messages queued shows the dialog.
    if (wasSyncingForAlert.value && !historySyncActive.value && pendingPostSyncAlerts.isNotEmpty()) {
        val scrollState = rememberScrollState()
        // Dismissing clears both the messages and the flag, so the dialog stays closed until
        // another sync completes.
        val dismiss = {
            AppState.pendingPostSyncAlertMessages = emptyList()
            wasSyncingForAlert.value = false
        }
        // The platform default width is turned off so the Surface below can take 88% of the screen
        // width.
        Dialog(
            onDismissRequest = dismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                modifier = Modifier.fillMaxWidth(0.88f)
            ) {
                AlertsContent(
                    scrollState = scrollState,
                    dismiss = dismiss,
                    alerts = pendingPostSyncAlerts
                )
            }
        }
    }

    // === Handle "Back" physical press for main interactions ===
    BackHandler(enabled = showDoctorChat.value) { showDoctorChat.value = false }
    // When both overlays are open, the handler composed later, this one for the profile, receives
    // the back press first.
    BackHandler(enabled = showProfile.value) { showProfile.value = false }

    Box(
        modifier = Modifier.fillMaxSize().background(TcmBackground),
        contentAlignment = Alignment.TopStart
    ) {

        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content all the height the bottom bar does not use.
            Box(modifier = Modifier.weight(1f)) {
                // The slide direction comes from enum order. A tab with a higher ordinal enters
                // from the end side, and a lower one enters from the start side.
                AnimatedContent(
                    targetState = activeTab.value,
                    transitionSpec = {
                        val forward = targetState.ordinal > initialState.ordinal
                        val direction = if (forward) AnimatedContentTransitionScope.SlideDirection.Start
                               else AnimatedContentTransitionScope.SlideDirection.End
                        (slideIntoContainer(direction) + fadeIn()) togetherWith
                        (slideOutOfContainer(direction) + fadeOut())
                    },
                    label = "tab_transition"
                ) { tab ->
                    when (tab) {
                        AppTab.MONITORING -> MonitoringScreen(
                            profile = profile,
                            token = token,
                            onProfileUpdate = onProfileUpdate
                        )
                        AppTab.TCM -> TCMAnalysisScreen(
                            token = token,
                            onNavigateToEncyclopedia = { activeTab.value = AppTab.ENCYCLOPEDIA },
                            onNavigateToConsultation = { activeTab.value = AppTab.CONSULTATION },
                            onNavigateToTabs = { activeTab.value = AppTab.TCM }
                        )
                        AppTab.CONSULTATION -> ConsultationScreen(
                            token = token,
                            onOpenDoctorChat = { consultId ->
                                doctorChatConsultId.value = consultId
                                showDoctorChat.value = true
                            }
                        )
                        AppTab.ENCYCLOPEDIA -> EncyclopediaScreen(token = token)
                        AppTab.WELLNESS -> WellnessScreen(
                            token = token,
                            profile = profile,
                            onOpenProfile = { showProfile.value = true },
                            onProfileUpdate = onProfileUpdate
                        )
                    }
                }
            }
            // The bottom bar only reports taps. The selected tab lives in activeTab, which also
            // drives the transition above.
            BottomNavBar(activeTab = activeTab.value, onTabChange = { activeTab.value = it })
        }
        // ── Global overlays ──────────────────────────────────────────────
        // In-app ring sync progress bar (shown from any tab)
        AnimatedVisibility(
            visible = historySyncActive.value,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
        ) {
            // This banner and the recovery banner share the same top-centre slot. When both are
            // visible, the recovery banner, composed later, is drawn over this one.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.96f),
                shadowElevation = 6.dp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Animated bouncing dots
                    val bounceTransition = rememberInfiniteTransition(label = "syncDots")
                    // The three dots share a 900 ms cycle. Each rises 5 dp over 220 ms and falls
                    // back by 440 ms after it starts, and they start 150 ms apart, so the peaks
                    // land at 220, 370 and 520 ms.
                    val dot0Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; -5f at 220; 0f at 440; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "dot0"
                    )
                    val dot1Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; 0f at 150; -5f at 370; 0f at 590; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "dot1"
                    )
                    val dot2Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; 0f at 300; -5f at 520; 0f at 740; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "dot2"
                    )
                    // Dot opacity moves between 0.5 and 1 over 600 ms and reverses, independent of
                    // the bounce cycle.
                    val dotAlpha by bounceTransition.animateFloat(
                        initialValue = 0.5f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(600),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "dotAlpha"
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A negative offset moves a dot up, so -5 is the top of its bounce.
                        listOf(dot0Offset, dot1Offset, dot2Offset).forEach { offset ->
                            Box(
                                modifier = Modifier
                                    .offset(y = offset.dp)
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(TcmPrimary.copy(alpha = dotAlpha))
                            )
                        }
                    }
                    Text(
                        "正在同步智能戒指",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TcmPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The sync fraction is scaled and truncated, so 0.457 shows as 45%.
                    Text(
                        "${(historySyncProgress.value * 100).toInt()}%",
                        style = MaterialTheme.typography.labelMedium,
                        color = TcmTextSecondary
                    )
                }
            }
        }

        // History recovery progress
        AnimatedVisibility(
            visible = historyRecoveryActive.value,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.96f),
                shadowElevation = 6.dp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This is a separate transition with the same timing as the sync banner's
                    // dots, so each banner animates on its own.
                    val bounceTransition = rememberInfiniteTransition(label = "recoveryDots")
                    val dot0Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; -5f at 220; 0f at 440; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "recDot0"
                    )
                    val dot1Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; 0f at 150; -5f at 370; 0f at 590; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "recDot1"
                    )
                    val dot2Offset by bounceTransition.animateFloat(
                        initialValue = 0f, targetValue = -5f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 900
                                0f at 0; 0f at 300; -5f at 520; 0f at 740; 0f at 900
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "recDot2"
                    )
                    val dotAlpha by bounceTransition.animateFloat(
                        initialValue = 0.5f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(600),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "recDotAlpha"
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        listOf(dot0Offset, dot1Offset, dot2Offset).forEach { offset ->
                            Box(
                                modifier = Modifier
                                    .offset(y = offset.dp)
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(TcmPrimary.copy(alpha = dotAlpha))
                            )
                        }
                    }
                    Text(
                        "正在恢复智能戒指历史数据",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TcmPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The animated fraction shows as a truncated whole percent, so 0.398 shows as 39%.
                    Text(
                        "${(recoveryProgress * 100).toInt()}%",
                        style = MaterialTheme.typography.labelMedium,
                        color = TcmTextSecondary
                    )
                }
            }
        }

        // User profile page — slides in from the right edge
        AnimatedVisibility(
            visible = showProfile.value,
            enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
            exit  = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            // Logout first hides this page, then runs the shared reset that returns the app to
            // login.
            ProfileScreen(
                onBack = { showProfile.value = false },
                onLogout = { showProfile.value = false; onSwitchRole() },
                token = token
            )
        }

        // Doctor-patient realtime chat — slides in from bottom
        AnimatedVisibility(
            visible = showDoctorChat.value && doctorChatConsultId.value.isNotEmpty(),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            DoctorChatScreen(
                consultationId = doctorChatConsultId.value,
                token = token,
                onClose = { showDoctorChat.value = false }
            )
        }

        // Waiting overlay while the ring connects without a user-initiated request
        AnimatedVisibility(
            visible = connectionStatus.value.isConnecting && !isUserInitiatedRingConnect.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            // The scrim shows only while the ring is connecting and the user did not start the
            // connection. A connection the user started gets no full-screen overlay.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .pointerInput(Unit) { /* blocks touches to content underneath */ },
                contentAlignment = Alignment.Center
            ) {
                Card(
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.95f)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = TcmPrimary
                        )
                        Text(
                            text = "正在连接智能戒指...",
                            style = MaterialTheme.typography.bodyMedium,
                            color = TcmPrimary,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/** Restore session from SessionCache when the backend check fails without an auth error. */
private fun restoreOfflineSession(
    context: Context,
    token: String,
    setAuthToken: (String) -> Unit,
    setRole: (AppRole?) -> Unit,
    setUserProfile: (UserProfile?) -> Unit,
    setProfileChecked: (Boolean) -> Unit
) {
    // The token is restored first so the token-keyed effects see a session before the role is set.
    setAuthToken(token)
    // With no cached role, the user role is assumed.
    val cachedRole = SessionCache.loadRole(context) ?: AppRole.USER
    setRole(cachedRole)
    if (cachedRole == AppRole.USER) {
        val cachedProfile = SessionCache.loadProfile(context)
        setUserProfile(cachedProfile)
        // If there is no cached profile, profileChecked stays false. Routing then shows the
        // spinner while the profile effect tries the network for the profile.
        setProfileChecked(cachedProfile != null)
    } else {
        setProfileChecked(true)
    }
}
