package com.bellavia.ring.testutil

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.MainActivity
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * 测试用：像 Android 一样进入已登录用户的主界面。signIn 经 AuthManager 用替身的短信验证码登录并保存资料，
 * open 随后启动 MainActivity（再次调用时重建它），RootApp 恢复会话进入 UserApp，再点底部栏的标签。
 */
class SignedInApp : TestRule {
    val compose = createEmptyComposeRule()
    val app: RingHealthApplication = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            BackendStandIn.start()
            try { base.evaluate() } finally { scenario?.close() }
        }
    }, description)

    fun signIn(phone: String, profile: Map<String, Any?> = mapOf("birthYear" to 1990)): String = signInByCode(app, phone, profile)

    fun open(tab: String) {
        scenario?.recreate() ?: run { scenario = ActivityScenario.launch(MainActivity::class.java) }
        waitFor(tab)
        compose.onAllNodesWithText(tab).onLast().performClick()
    }

    // The ring stand-in answers on the main looper after simulated time, so each poll lets time pass.
    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    // With the local DB empty, each start with a session shows UserApp's recovery banner over the header row for a
    // moment, and its Surface takes the taps meant for what lies under it, so those wait until it has gone.
    fun waitForRecoveryBanner() {
        waitFor("正在恢复智能戒指历史数据")
        waitUntil { compose.onAllNodesWithText("正在恢复智能戒指历史数据").fetchSemanticsNodes().isEmpty() }
    }
}

/** 登录该手机号并保存资料，返回 token */
fun signInByCode(app: Context, phone: String, profile: Map<String, Any?> = mapOf("birthYear" to 1990)): String = runBlocking {
    AuthManager.sendSmsCode(phone)
    AuthManager.loginByCode(app, phone, BackendStandIn.lastSmsCode(phone)!!)
    AuthManager.getToken(app)!!.also { BackendApiClient.post("/api/user/profile", profile, it) }
}
