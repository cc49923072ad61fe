package com.bellavia.ring.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.toChineseMonthDay
import com.bellavia.ring.testutil.SignedInApp
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 养生录（经 MainActivity 登录后的标签）：养生任务与月华值、日记、月信记录，经后端替身。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class WellnessTabTest {
    @get:Rule
    val user = SignedInApp()
    private val rule get() = user.compose
    private val today = LocalDate.now()
    private var page = ""

    /** 替身上登录一个上次月经在 10 天前的用户，打开养生录的某页 */
    private fun signIn(page: String, vararg seed: Pair<String, Map<String, Any?>>) {
        // A random 8-digit suffix from 10,000,000 up gives an 11-digit number, so each test
        // normally gets a new account.
        val phone = "137" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        // The period started 10 days ago, which the 月信 tests expect to put the next one 18 days
        // ahead.
        val token = user.signIn(phone, mapOf("birthYear" to 1995, "lastPeriodDate" to today.minusDays(10).toString()))
        runBlocking { seed.forEach { (path, body) -> BackendApiClient.post(path, body, token) } }
        open(page)
    }

    private fun open(page: String) {
        this.page = page
        // 新账号本地无记录，每次启动都恢复历史：顶部的恢复进度条盖住分页标签，等它出现又收起
        RingState.historyRecoveryActive.value = false // 前一个测试留下的
        user.open("养生录")
        var shown = false
        // shown latches once recovery is seen active, so the wait ends only on a later return to
        // false, not on the initial false. It fails after 20 s.
        rule.waitUntil(20_000) { shown = shown || RingState.historyRecoveryActive.value; shown && !RingState.historyRecoveryActive.value }
        rule.onNodeWithText(page).performClick()
    }

    private fun waitFor(text: String) = user.waitFor(text)

    /** 重启：内存中的全局状态清空、Activity 重建，只留本地存储与服务端 */
    private fun restart() {
        AppState.moonPoints = 0
        AppState.wellnessCompletedTaskIds = emptySet()
        AppState.wellnessCompletedForDate = ""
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
        // onNode requires exactly one editable field on the 日记 page.
        rule.onNode(hasSetTextAction()).performTextInput("傍晚散步，心情舒畅")
        rule.onNodeWithText("保存今日手帐").performClick()
        waitFor("已保存 ✨")
        restart()
        waitFor("傍晚散步，心情舒畅")
        rule.onNodeWithText("傍晚散步，心情舒畅").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("傍晚散步，心情舒畅").assertDoesNotExist()
        restart()
        // Waiting for 以往记录 lets the list load first, so a page that is still loading cannot pass
        // the absence check.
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
        // Logging flow today moves the expected next period from 18 to 28 days after today.
        waitFor("预计下次月经 ${today.plusDays(28).toChineseMonthDay()}（28 天后）")
        rule.onNodeWithContentDescription("${today.dayOfMonth}日 月经期").assertExists()
    }

    @Test
    fun periodStartCorrectionKeepsItsPredictionOnOtherPages() {
        signIn("月信")
        waitFor("预计下次月经 ${today.plusDays(18).toChineseMonthDay()}（18 天后）")
        rule.onNodeWithText("月经来了").performClick()
        waitFor("预计下次月经 ${today.plusDays(28).toChineseMonthDay()}（28 天后）")
        // Leaving for 日记 and returning must still show the corrected prediction.
        rule.onNodeWithText("日记").performClick()
        rule.onNodeWithText("月信").performClick()
        waitFor("预计下次月经 ${today.plusDays(28).toChineseMonthDay()}（28 天后）")
        rule.onNodeWithText("首页").performClick()
        waitFor("1天")
    }
}
