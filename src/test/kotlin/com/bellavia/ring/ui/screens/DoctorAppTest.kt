package com.bellavia.ring.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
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
                // Clears a session that an earlier test stored, so the activity launches signed
                // out.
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
        // Unlike restartAs, no context is passed here, and only the returned token is used.
        BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone, "type" to "login"))
        val resp = BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone)))
        (resp.data as Map<*, *>)["token"] as String
    }

    private fun userId(phone: String) = BackendStandIn.userState(phone)!!["userId"] as String

    private fun nickname(phone: String) = BackendStandIn.userState(phone)!!["nickname"] as String

    /** Signs the account into the app and restarts the activity with the stored token. */
    private fun restartAs(phone: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            AuthManager.sendSmsCode(phone)
            AuthManager.loginByCode(context, phone, BackendStandIn.lastSmsCode(phone)!!)
        }
        // Recreating the activity lets it start from the stored token, which is how a doctor
        // account reaches DoctorApp.
        compose.activityRule.scenario.recreate()
    }

    private fun startAsDoctor(phone: String) {
        // makeDoctor comes before the login, so the account is already a doctor when it signs in.
        BackendStandIn.makeDoctor(phone)
        restartAs(phone)
        waitForText("顾问工作台")
    }

    /** Scrolls the first lazy list of the screen until a node with the text is laid out. */
    private fun scrollTo(text: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while the list or the text is missing. runCatching turns that
        // into false, so waitUntil retries for up to 15 s.
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** The doctor opens the user's request under 脏腑调整参考 and fills the main syndrome. */
    private fun fillReference(doctor: String, phone: String, syndrome: String) {
        startAsDoctor(doctor)
        compose.onNodeWithText("脏腑调整参考").performClick()
        waitForText(nickname(phone))
        compose.onNodeWithText("填写参考").performClick()
        waitForText("主症（必填）")
        // The first editable field of the form is taken to be the main syndrome.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(syndrome)
    }

    // The dialog's form is taller than Robolectric's small screen: the button is scrolled to first
    private fun submitReference() = compose.onNodeWithText("提交调整参考").performScrollTo().performClick()

    @Test
    fun doctorLoginLandsOnDashboardWithCounts() {
        val doctor = "13900001301"
        val user = userToken("13900001311")
        // The user books before the doctor signs in, so the dashboard's first load already counts
        // one appointment.
        BackendStandIn.makeDoctor(doctor)
        runBlocking {
            BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to userId(doctor), "title" to "失眠"), user)
            BackendApiClient.post("/api/doctor/appointments", mapOf("doctorId" to userId(doctor), "appointmentDate" to "2026-12-20"), user)
        }
        startAsDoctor(doctor)
        scrollTo("您有 1 个预约申请待处理")
        // No contract request was made, so no 签约申请待处理 line may appear.
        assertTrue(compose.onAllNodesWithText("签约申请待处理", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("用户").performClick()
        waitForText("同意预约")
        compose.onNodeWithText("同意预约").performClick()
        // Waits for the accept button to go before reading the appointment status from the user's
        // side.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("同意预约").fetchSemanticsNodes().isEmpty() }
        val appointments = runBlocking { BackendApiClient.get("/api/doctor/appointments", emptyMap(), user) }
        // single() also checks that the user has exactly one appointment.
        assertEquals("accepted", ((appointments.data as Map<*, *>)["list"] as List<*>).map { (it as Map<*, *>)["status"] }.single())
    }

    @Test
    fun acceptedContractBindsPatientWithDetailAndIncomeByType() {
        val doctor = "13900001304"
        val bound = userToken("13900001314")
        val asking = userToken("13900001324")
        BackendStandIn.makeDoctor(doctor)
        runBlocking {
            // This analysis gives the bound user the 气郁质 and 肝气郁结 that are checked later in the
            // patient row and detail.
            BackendApiClient.post("/api/tcm/ring-analysis", mapOf("mainIssues1" to "肝气郁结", "constitutionTendency" to "气郁质"), bound)
            BackendApiClient.post("/api/doctor/contracts/requests", mapOf("doctorId" to userId(doctor)), bound)
            // A second user's consultation adds a fee next to the contract's ring sale.
            BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to userId(doctor), "title" to "失眠"), asking)
        }
        startAsDoctor(doctor)
        compose.onNodeWithText("用户").performClick()
        waitForText("确认签约")
        compose.onNodeWithText("确认签约").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("确认签约").fetchSemanticsNodes().isEmpty() }

        // 收入: the ring sale of the contract and the consultation fee, by type and in total
        compose.onNodeWithText("收入").performClick()
        // The total of 229 is the sum of the three amounts below: 199 + 0 + 30.
        waitForText("¥229")
        listOf("¥199", "¥0", "¥30").forEach { waitForText(it) }
        scrollTo("签约用户指环：${nickname("13900001314")}")

        // 用户 again: the bound patient is listed and opens its detail
        compose.onNodeWithText("用户").performClick()
        // The row text begins with the nickname and " · ", which substring matching finds.
        scrollTo("${nickname("13900001314")} · ")
        compose.onNodeWithText("${nickname("13900001314")} · ", substring = true).assertTextContains("气郁质", substring = true).performClick()
        waitForText("辨证：肝气郁结")
    }

    @Test
    fun correctionReferenceSentByDoctorReachesUsersTcmTab() {
        val doctor = "13900001302"
        val phone = "13900001312"
        val user = userToken(phone)
        runBlocking {
            BackendApiClient.post("/api/user/profile", mapOf("birthYear" to 1990), user)
            // The user has no doctor yet, so the request is open to the doctor that fillReference
            // creates.
            BackendApiClient.post("/api/tcm/correction-request", mapOf("tcmSummary" to "手脚冰凉", "notes" to "怕冷"), user)
        }
        fillReference(doctor, phone, "脾肾阳虚")
        submitReference()
        // The request leaves the queue once the reference is submitted.
        waitForText("暂无待处理的脏腑调整参考请求")

        // The user's 脏象录 tab then shows the advisor's result
        restartAs(phone)
        waitForText("脏象录")
        // onLast picks the last of the nodes carrying 脏象录, as SignedInApp.open does with tabs.
        compose.onAllNodesWithText("脏象录").onLast().performClick()
        waitForText("分析结果已结合健康顾问判断更新")
        scrollTo("当前证型：脾肾阳虚")
    }

    @Test
    fun referenceToARequestAnotherDoctorAnsweredShowsTheServerMessage() {
        val phone = "13900001315"
        val user = userToken(phone)
        runBlocking { BackendApiClient.post("/api/tcm/correction-request", mapOf("tcmSummary" to "头晕"), user) }
        // A user with no doctor yet is seen by every doctor; another one answers while the form is open
        fillReference("13900001305", phone, "气血两虚")
        // Made a doctor before userToken logs it in, so its token can list and answer correction
        // requests.
        BackendStandIn.makeDoctor("13900001306")
        runBlocking {
            val other = userToken("13900001306")
            val list = BackendApiClient.get("/api/doctor/correction-requests", emptyMap(), other).data as Map<*, *>
            // Gson gives numbers as Double. single() fails unless exactly one open request belongs
            // to this phone.
            val id = (list["list"] as List<*>).map { it as Map<*, *> }.single { it["patientPhone"] == phone }["requestId"] as Double
            BackendApiClient.post("/api/doctor/correction-requests/${id.toInt()}/reference", mapOf("mainIssues1" to "肝阳上亢"), other)
        }
        submitReference()
        // Submitting the open form after the other doctor's answer then shows the server's
        // message.
        waitForText("申请不存在或已处理")
    }

    @Test
    fun patientMessageShowsInDoctorChatAndReplyReachesUser() {
        val doctor = "13900001303"
        val user = userToken("13900001313")
        BackendStandIn.makeDoctor(doctor)
        val consultation = runBlocking {
            val c = BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to userId(doctor), "title" to "经期腹痛"), user)
            // The consultation's id is a string here, unlike the numeric correction request id.
            val id = (c.data as Map<*, *>)["consultationId"] as String
            BackendApiClient.post("/api/doctor/consultations/$id/messages", mapOf("content" to "这两天小腹很痛"), user)
            id
        }
        startAsDoctor(doctor)
        compose.onNodeWithText("用户").performClick()
        waitForText(nickname("13900001313"))
        compose.onNodeWithText(nickname("13900001313")).performClick()
        waitForText("这两天小腹很痛")
        // The first editable field on the chat screen is the message input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("注意保暖，少吃生冷")
        compose.onNodeWithContentDescription("发送").performClick()
        // Polls as the user, for up to 10 s, until the reply is among the consultation's messages.
        compose.waitUntil(10_000) {
            val msgs = runBlocking { BackendApiClient.get("/api/doctor/consultations/$consultation/messages", emptyMap(), user) }
            ((msgs.data as? Map<*, *>)?.get("list") as? List<*>).orEmpty().any { (it as Map<*, *>)["content"] == "注意保暖，少吃生冷" }
        }
        // Back in the inbox, the row shows the reply and no unread count
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("注意保暖，少吃生冷")
        // No 条未读 text may remain once the doctor has replied.
        assertTrue(compose.onAllNodesWithText("条未读", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
