package com.bellavia.ring.ui.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import com.bellavia.ring.testutil.SignedInApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TCM tab (脏象录: TCMAnalysisScreen and its questionnaire) of a signed-in user through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TcmTabTest {
    @get:Rule
    val user = SignedInApp()
    private val compose get() = user.compose

    private fun login(phone: String): String = user.signIn(phone)

    /** The advisor's side, straight over HTTP: a doctor account's token. */
    private fun doctorToken(phone: String): String = runBlocking(Dispatchers.IO) {
        // The phone must be made a doctor before the code login, so the returned token carries
        // doctor access.
        BackendStandIn.makeDoctor(phone)
        BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone))
        val r = BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone)))
        (r.data as Map<*, *>)["token"] as String
    }

    private fun openTab() = user.open("脏象录")

    private fun waitFor(text: String) = user.waitFor(text, substring = true)

    private fun click(text: String) {
        waitFor(text)
        // Waits for the text as a substring, then clicks the first matching node, since labels can
        // repeat across cards.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** 去矫正 -> 继续 -> the questionnaire; answers tapped, then 提交给健康顾问 and back to the tab. */
    private fun submitQuestionnaire(vararg answers: String) {
        click("去矫正")
        click("继续")
        answers.forEach { click(it) }
        // The submit button lies below the questions, so the form is scrolled to it before the
        // click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("提交给健康顾问"))
        click("提交给健康顾问")
        waitFor("矫正申请已提交")
        click("回「我的」查看")
    }

    @Test
    fun submittedQuestionnaireGoesToTheAdvisorAndItsSyndromeShows() {
        val phone = "13900090001"
        login(phone)
        openTab()
        submitQuestionnaire("比较怕", "是")
        waitFor("已发送（冷却期）")

        // The stand-in holds the request as pending, with the syndrome it computed from the answers
        val doctor = doctorToken("13800090001")
        val request = runBlocking(Dispatchers.IO) {
            val list = BackendApiClient.get("/api/doctor/correction-requests", token = doctor).data as Map<*, *>
            (list["list"] as List<*>).map { it as Map<*, *> }.single { it["patientPhone"] == phone }
        }
        assertEquals("pending", request["status"])
        val computed = (request["suggestedDiagnosis"] as Map<*, *>)["mainIssues1"] as String
        assertEquals("肾阳虚", computed)

        // The advisor confirms it; reopening the tab shows it as the updated result
        runBlocking(Dispatchers.IO) {
            // JSON numbers are parsed as Double, so the id is converted before it goes into the
            // path.
            val id = (request["requestId"] as Double).toInt()
            BackendApiClient.post("/api/doctor/correction-requests/$id/reference", mapOf("mainIssues1" to computed), doctor)
        }
        openTab()
        // Reopening the tab reloads the analysis, which now includes the advisor's confirmed
        // syndrome.
        waitFor("分析结果已结合健康顾问判断更新")
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("当前证型：$computed"))
    }

    @Test
    fun selectingASyndromeShowsItsAdvice() {
        val token = login("13900090002")
        runBlocking(Dispatchers.IO) {
            // Seeds the analysis on the backend before the tab opens, with 肝气郁结 as the main issue
            // and 脾气虚 as a second organ.
            BackendApiClient.post("/api/tcm/ring-analysis", mapOf(
                "mainIssues1" to "肝气郁结",
                "organDiagnosis" to mapOf("肝" to "肝气郁结", "脾" to "脾气虚", "心" to "心正常"),
                "organScores" to mapOf("肝" to 0.9, "脾" to 0.8, "心" to 0.7)
            ), token)
        }
        openTab()
        waitFor("足厥阴肝经 · 泻法")

        // Selecting the 脾 syndrome replaces the 肝 meridian advice with its own.
        click("脾气虚")
        waitFor("足太阴脾经 · 补法")
        waitFor("宜补气")
    }

    @Test
    fun correctionRefusedByTheServerCooldownShowsItsMessage() {
        // Submitted once, then the local record is gone (as after a reinstall): the stand-in still refuses
        login("13900090004")
        openTab()
        submitQuestionnaire()
        LocalCache.remove("tcm_correction_last_submit")
        // With the local submit time removed and the status reset, the app offers the correction
        // again, so only the server can refuse it.
        LocalCache.put("tcm_correct_action_status", "default")
        openTab()
        click("去矫正")
        click("继续")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("提交给健康顾问"))
        click("提交给健康顾问")
        waitFor("提交失败")
        // The server's refusal text is shown along with the failure title.
        waitFor("距离上次提交不足24小时")
    }

    @Test
    fun anotherCorrectionInsideTheCooldownShowsTheWait() {
        login("13900090003")
        openTab()
        submitQuestionnaire()
        click("已发送（冷却期）")
        waitFor("矫正申请已提交，等待顾问进行处理")
    }
}
