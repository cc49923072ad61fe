package com.bellavia.ring.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.toChineseMonthDay
import com.bellavia.ring.testutil.BackendStandIn
import com.bellavia.ring.ui.screens.WellnessScreen
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 养生录（WellnessScreen，如 UserApp 所调）：养生任务与月华值、日记、月信记录，经后端替身。
 * MainActivity 进入构建后可改为 createAndroidComposeRule<MainActivity>() 并经登录会话进入。
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h2400dp")
class WellnessTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val today = LocalDate.now()
    private val launch = mutableIntStateOf(0)
    private var page = ""

    /** 替身上登录一个上次月经在 10 天前的用户，打开养生录的某页 */
    private fun signIn(page: String, vararg seed: Pair<String, Map<String, Any?>>) {
        val token = runBlocking {
            BackendStandIn.start()
            val phone = "137" + (10_000_000 + (Math.random() * 89_999_999).toLong())
            BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone))
            val login = BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone)))
            ((login.data as Map<*, *>)["token"] as String).also { t ->
                BackendApiClient.post("/api/user/profile", mapOf("birthYear" to 1995, "lastPeriodDate" to today.minusDays(10).toString()), t)
                seed.forEach { (path, body) -> BackendApiClient.post(path, body, t) }
            }
        }
        LocalCache.init(rule.activity)
        rule.setContent { key(launch.intValue) { WellnessScreen(token, UserProfile(lastPeriodDate = today.minusDays(10)), {}) } }
        open(page)
    }

    private fun open(page: String) {
        this.page = page
        waitFor(page)
        rule.onNodeWithText(page).performClick()
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** 重启：内存中的全局状态清空、界面重建，只留本地存储与服务端 */
    private fun restart() {
        AppState.moonPoints = 0
        AppState.wellnessCompletedTaskIds = emptySet()
        AppState.wellnessCompletedForDate = ""
        launch.intValue++
        open(page)
    }

    @Test
    fun checkingATaskAddsMoonPointsThatSurviveARestart() {
        signIn("养生", "/api/tcm/ring-analysis" to mapOf("mainIssues1" to "肝气郁结", "source" to "questionnaire"))
        waitFor("导引一练")
        // 第三项为深养（5 分）；首次完成同时签到
        rule.onAllNodesWithText("完成打卡")[2].performClick()
        waitFor("🌙 月华值 5")
        restart()
        waitFor("🌙 月华值 5")
        waitFor("已完成 ✕")
    }

    @Test
    fun journalEntryIsListedAfterRestartAndGoneAfterDelete() {
        signIn("日记")
        rule.onNode(hasSetTextAction()).performTextInput("傍晚散步，心情舒畅")
        rule.onNodeWithText("保存今日手帐").performClick()
        waitFor("已保存 ✨")
        restart()
        waitFor("傍晚散步，心情舒畅")
        rule.onNodeWithText("傍晚散步，心情舒畅").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("傍晚散步，心情舒畅").assertDoesNotExist()
        restart()
        waitFor("以往记录")
        rule.onNodeWithText("傍晚散步，心情舒畅").assertDoesNotExist()
    }

    @Test
    fun dailyLogWithFlowMarksAPeriodDayAndMovesThePrediction() {
        signIn("月信")
        waitFor("预计下次月经 ${today.plusDays(18).toChineseMonthDay()}（18 天后）")
        rule.onNodeWithText("记录今日").performClick()
        rule.onNodeWithText("来了").performClick()
        rule.onNodeWithText("中").performClick()
        rule.onNodeWithText("保存记录").performClick()
        waitFor("预计下次月经 ${today.plusDays(28).toChineseMonthDay()}（28 天后）")
        rule.onNodeWithContentDescription("${today.dayOfMonth}日 月经期").assertExists()
    }
}
