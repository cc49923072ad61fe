package com.bellavia.ring.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.MainActivity
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Doctor side through MainActivity: a doctor account routes to DoctorApp, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DoctorAppTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                BackendStandIn.start()
                runBlocking { AuthManager.logout(ApplicationProvider.getApplicationContext()) }
                base.evaluate()
            }
        }
    }.around(compose)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** A user token from the stand-in, logged in by SMS code. */
    private fun userToken(phone: String): String = runBlocking {
        BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone, "type" to "login"))
        val resp = BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone)))
        (resp.data as Map<*, *>)["token"] as String
    }

    private fun userId(phone: String) = BackendStandIn.userState(phone)!!["userId"] as String

    private fun nickname(phone: String) = BackendStandIn.userState(phone)!!["nickname"] as String

    /** Signs the doctor into the app and restarts the activity with the stored token. */
    private fun startAsDoctor(phone: String) {
        BackendStandIn.makeDoctor(phone)
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            AuthManager.sendSmsCode(phone)
            AuthManager.loginByCode(context, phone, BackendStandIn.lastSmsCode(phone)!!)
        }
        compose.activityRule.scenario.recreate()
        waitForText("顾问工作台")
    }

    @Test
    fun doctorLoginLandsOnDashboardWithCounts() {
        val doctor = "13900001301"
        val user = userToken("13900001311")
        BackendStandIn.makeDoctor(doctor)
        runBlocking {
            BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to userId(doctor), "title" to "失眠"), user)
            BackendApiClient.post("/api/doctor/appointments", mapOf("doctorId" to userId(doctor), "appointmentDate" to "2026-12-20"), user)
        }
        startAsDoctor(doctor)
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("您有 1 个预约申请待处理", substring = true)) }.isSuccess
        }
        assertTrue(compose.onAllNodesWithText("签约申请待处理", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("用户").performClick()
        waitForText("同意预约")
        compose.onNodeWithText("同意预约").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("同意预约").fetchSemanticsNodes().isEmpty() }
        val appointments = runBlocking { BackendApiClient.get("/api/doctor/appointments", emptyMap(), user) }
        assertEquals("accepted", ((appointments.data as Map<*, *>)["list"] as List<*>).map { (it as Map<*, *>)["status"] }.single())
    }

    @Test
    fun patientMessageShowsInDoctorChatAndReplyReachesUser() {
        val doctor = "13900001303"
        val user = userToken("13900001313")
        BackendStandIn.makeDoctor(doctor)
        val consultation = runBlocking {
            val c = BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to userId(doctor), "title" to "经期腹痛"), user)
            val id = (c.data as Map<*, *>)["consultationId"] as String
            BackendApiClient.post("/api/doctor/consultations/$id/messages", mapOf("content" to "这两天小腹很痛"), user)
            id
        }
        startAsDoctor(doctor)
        compose.onNodeWithText("用户").performClick()
        waitForText(nickname("13900001313"))
        compose.onNodeWithText(nickname("13900001313")).performClick()
        waitForText("这两天小腹很痛")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("注意保暖，少吃生冷")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(10_000) {
            val msgs = runBlocking { BackendApiClient.get("/api/doctor/consultations/$consultation/messages", emptyMap(), user) }
            ((msgs.data as? Map<*, *>)?.get("list") as? List<*>).orEmpty().any { (it as Map<*, *>)["content"] == "注意保暖，少吃生冷" }
        }
    }
}
