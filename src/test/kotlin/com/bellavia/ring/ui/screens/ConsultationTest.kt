package com.bellavia.ring.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.MainActivity
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 知己录：联系养护顾问（顾问列表 → 建立咨询 → 打开顾问对话），经 MainActivity 登录后进入，后端为替身 */
@RunWith(RobolectricTestRunner::class)
class ConsultationTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                BackendStandIn.start()
                runBlocking { AuthManager.logout(app) }
                base.evaluate()
            }
        }
    }.around(compose)

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun contactAdvisorOpensAChatWithTheListedDoctor() {
        BackendStandIn.makeDoctor("13800000901")
        val phone = "13900000901"
        waitFor("验证码登录")
        runBlocking {
            AuthManager.sendSmsCode(phone)
            AuthManager.loginByCode(app, phone, BackendStandIn.lastSmsCode(phone)!!)
            BackendApiClient.post("/api/user/profile", mapOf("birthYear" to 1990), AuthManager.getToken(app))
        }
        compose.activityRule.scenario.recreate()
        waitFor("知己录")
        compose.onAllNodesWithText("知己录").onLast().performClick()
        waitFor("联系养护顾问")
        compose.onNodeWithText("联系养护顾问").performScrollTo().performClick()
        waitFor("开始与养护顾问沟通")
        val list = runBlocking { BackendApiClient.get("/api/doctor/consultations", emptyMap(), AuthManager.getToken(app)).data as Map<*, *> }["list"] as List<*>
        val doctor = BackendStandIn.userState("13800000901")!!
        assertEquals(listOf(doctor["userId"]), list.map { (it as Map<*, *>)["doctorId"] })
    }
}
