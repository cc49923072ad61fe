package com.bellavia.ring

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.push.PushService
import com.bellavia.ring.testutil.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    /**
     * Not a rule itself; it is wrapped by rules below, so the activity launches only after the
     * outer setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // Before each start: the stand-in runs, and no session is left from another test.
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            // Logout must precede base.evaluate, which includes the compose rule's activity
            // launch; otherwise the first screen could be decided by a leftover session.
            override fun evaluate() {
                BackendStandIn.start()
                runBlocking { AuthManager.logout(ApplicationProvider.getApplicationContext()) }
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Exact-text match; waitUntil throws after 15 s, failing the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * index counts editable nodes in semantics tree order across the screen, dialogs included; on
     * the login page 0 is the phone field and 1 the code or password field.
     */
    private fun typeAt(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    // The login and onboarding pages scroll: bring a button into the window before tapping it.
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Afterwards lastSmsCode(phone) is non-null, which callers rely on with !!.
     */
    private fun requestCode(phone: String) {
        waitForText("获取验证码")
        typeAt(0, phone)
        tap("获取验证码")
        compose.waitUntil(10_000) { BackendStandIn.lastSmsCode(phone) != null }
    }

    @Test
    fun freshStartShowsLogin() {
        waitForText("验证码登录")
        compose.onNodeWithText("密码登录").assertExists()
    }

    @Test
    fun smsLoginOfNewUserGoesThroughOnboardingToMonitoring() {
        val phone = "13900000701"
        requestCode(phone)
        typeAt(1, BackendStandIn.lastSmsCode(phone)!!)
        tap("登录")
        waitForText("完善基础信息")
        tap("开始使用")
        waitForText("健康录")
        assert(compose.onAllNodesWithText("完善基础信息").fetchSemanticsNodes().isEmpty())
        // Onboarding answers must be stored server-side: the user's profile needs a birthYear.
        val profile = BackendStandIn.userState(phone)!!["profile"] as Map<*, *>
        assert(profile["birthYear"] != null) { "profile saved: $profile" }
    }

    @Test
    fun registerThenResetPasswordThenPasswordLogin() {
        val phone = "13900000704"
        waitForText("密码登录")
        tap("密码登录")
        typeAt(0, phone)
        // The dialog's fields follow the login page's two: phone (filled in from the page), code, password.
        for ((link, password) in listOf("注册账号" to "first-pw", "忘记密码？" to "second-pw")) {
            tap(link)
            waitForText("获取验证码")
            compose.onNodeWithText("获取验证码").performClick()
            compose.waitUntil(10_000) { BackendStandIn.lastSmsCode(phone) != null }
            // Indices 3 and 4 are the dialog's code and password, after the page's phone and
            // password (0, 1) and the dialog's phone (2).
            typeAt(3, BackendStandIn.lastSmsCode(phone)!!)
            typeAt(4, password)
            compose.onNodeWithText("确定").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("确定").fetchSemanticsNodes().isEmpty() }
        }
        // The old password must fail with 密码错误, showing the reset replaced it; the new one then
        // logs in.
        typeAt(1, "first-pw")
        tap("登录")
        waitForText("密码错误")
        typeAt(1, "second-pw")
        tap("登录")
        waitForText("完善基础信息")
    }

    @Test
    fun loginRegistersPushAndTracksUnderTheUserUntilLogout() {
        val phone = "13900000706"
        fun state() = BackendStandIn.userState(phone)!!
        fun screens() = (state()["events"] as? List<*>).orEmpty().map { (it as Map<*, *>)["screen"] }
        fun pushTokens() = ((state()["push"] as Map<*, *>)["tokens"] as List<*>).map { (it as Map<*, *>)["pushToken"] }
        requestCode(phone)
        typeAt(1, BackendStandIn.lastSmsCode(phone)!!)
        tap("登录")
        waitForText("完善基础信息")
        // Analytics must already be filed under this user once login completes.
        compose.waitUntil(10_000) { "Auth" in screens() }
        // Exactly one push token, this device's, is registered.
        assertEquals(listOf(PushService.token(compose.activity)), pushTokens())
        tap("开始使用")
        waitForText("养生录")
        // Several nodes may carry 养生录; the last in tree order is clicked. The profile entry 用户0706
        // then carries the last four digits of phone 13900000706.
        compose.onAllNodesWithText("养生录").onLast().performClick()
        waitForText("用户0706")
        compose.onNodeWithText("用户0706").performClick()
        tap("退出登录")
        compose.onNodeWithText("确认退出").performClick()
        waitForText("验证码登录")
        // Logout removed the token: the user's token list is empty.
        assertEquals(emptyList<Any>(), pushTokens())
        // The login page's 获取验证码 for another phone goes out without the ended session's token.
        requestCode("13900000707")
        // The check runs against phone 0706's events: a Login screen there would mean the new
        // request still carried the ended session.
        assert("Login" !in screens()) { "${screens()}" }
    }

    @Test
    fun weChatLoginReachesSignInStandIn() {
        // Cleared in finally so later tests in the same JVM do not see the account.
        System.setProperty("bellavia.wechat.account", "wechat-0705")
        try {
            waitForText("微信登录")
            tap("微信登录")
            waitForText("完善基础信息")
        } finally {
            System.clearProperty("bellavia.wechat.account")
        }
    }

    @Test
    fun wrongCodeShowsErrorAndStaysOnLogin() {
        val phone = "13900000702"
        requestCode(phone)
        // Adds 1 modulo 1,000,000 and pads to six digits, so the result always differs from the
        // real code yet keeps its format: 000123 becomes 000124, 999999 becomes 000000.
        val wrong = ((BackendStandIn.lastSmsCode(phone)!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        typeAt(1, wrong)
        tap("登录")
        waitForText("验证码错误或已过期")
        compose.onNodeWithText("验证码登录").assertExists()
    }

    @Test
    fun secondStartWithStoredTokenSkipsLogin() {
        val phone = "13900000703"
        waitForText("验证码登录")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Logs in and saves a birthYear directly, so after recreate the app is expected to skip
        // both login and onboarding.
        runBlocking {
            AuthManager.sendSmsCode(phone)
            AuthManager.loginByCode(context, phone, BackendStandIn.lastSmsCode(phone)!!)
            BackendApiClient.post("/api/user/profile", mapOf("birthYear" to 1990), AuthManager.getToken(context))
        }
        compose.activityRule.scenario.recreate()
        waitForText("健康录")
        assert(compose.onAllNodesWithText("验证码登录").fetchSemanticsNodes().isEmpty())
        // Offline (nothing listens on port 1), the third start restores the cached session.
        val backend = System.getProperty("bellavia.backend.url")
        System.setProperty("bellavia.backend.url", "http://127.0.0.1:1")
        try {
            compose.activityRule.scenario.recreate()
            waitForText("健康录")
        } finally {
            System.setProperty("bellavia.backend.url", backend)
        }
    }

    @Test
    fun storedTokenRefusedByBackendReturnsToLogin() {
        waitForText("验证码登录")
        runBlocking { AuthManager.saveSession(ApplicationProvider.getApplicationContext(), "stale-token", "u-stale") }
        compose.activityRule.scenario.recreate()
        waitForText("验证码登录")
        assert(runBlocking { AuthManager.getToken(ApplicationProvider.getApplicationContext()) } == null)
    }

    @Test
    fun upgradeOfferedByStandInShowsDialog() {
        // finally republishes 0.0.1 so later tests see no upgrade offer.
        BackendStandIn.publishRelease("com.bellavia.ring", "9.9.9")
        try {
            compose.activityRule.scenario.recreate()
            waitForText("发现新版本 v9.9.9")
            compose.onNodeWithText("稍后").assertExists()
        } finally {
            BackendStandIn.publishRelease("com.bellavia.ring", "0.0.1")
        }
    }

    @Test
    fun forcedUpgradeDownloadsAndHandsApkToInstaller() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val apkType = "application/vnd.android.package-archive"
        val installer = ComponentName(app, "SystemInstaller")
        // Gives the shadow package manager install permission and an activity accepting
        // ACTION_VIEW of apk content URIs, so the app's install intent has a target.
        shadowOf(app.packageManager).apply {
            setCanRequestPackageInstalls(true)
            addActivityIfNotPresent(installer)
            addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType(apkType)
            })
        }
        BackendStandIn.publishRelease("com.bellavia.ring", "9.9.9", forceUpdate = true)
        try {
            compose.activityRule.scenario.recreate()
            waitForText("立即更新")
            // A forced update offers no 稍后 button to dismiss it.
            compose.onNodeWithText("稍后").assertDoesNotExist()
            compose.onNodeWithText("立即更新").performClick()
            // Waits up to 15 s for the download and the ACTION_VIEW start; peek leaves the intent
            // queued for nextStartedActivity.
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(app).nextStartedActivity
            // The apk must be handed over as a content URI with the apk MIME type, matching the
            // filter registered above.
            assert(install.type == apkType && install.data!!.scheme == "content") { "$install" }
            // 强制更新：安装器打开后对话框仍在
            compose.onNodeWithText("发现新版本 v9.9.9").assertExists()
        } finally {
            BackendStandIn.publishRelease("com.bellavia.ring", "0.0.1")
        }
    }
}
