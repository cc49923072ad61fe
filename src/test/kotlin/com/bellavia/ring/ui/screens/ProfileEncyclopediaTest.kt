package com.bellavia.ring.ui.screens

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 知己录（Profile：我的指环、编辑资料；退出登录见 ProfileLogoutTest）、基础信息编辑、同步后的健康提醒与月华广记，经 MainActivity 登录后进入，后端与指环均为替身 */
@RunWith(RobolectricTestRunner::class)
class ProfileEncyclopediaTest {
    @get:Rule
    val user = SignedInApp()
    private val compose get() = user.compose
    private val app get() = user.app

    // Before each start: the ring may be scanned, and answers quickly.
    @Before
    fun setUp() {
        System.setProperty("bellavia.ring.tickMs", "100")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun tearDown() {
        // Clears only the ring properties these tests set, so scripted record 4 cannot reach
        // another test.
        listOf("tickMs", "history.4.time", "history.4.heartRate").forEach { System.clearProperty("bellavia.ring.$it") }
    }

    private fun waitFor(text: String, substring: Boolean = false) = user.waitFor(text, substring)

    /** Signs in with a stored session and a saved profile, starts into UserApp and opens a tab. */
    private fun signIn(phone: String, tab: String) {
        user.signIn(phone, mapOf("birthYear" to 1990, "nickname" to "月儿"))
        user.open(tab)
    }

    private fun openProfile(phone: String) {
        // The nickname is reachable from the 养生录 tab, and tapping it opens the profile with the
        // 我的指环 entry.
        signIn(phone, "养生录")
        waitFor("月儿")
        compose.onNodeWithText("月儿").performClick()
        waitFor("我的指环")
    }

    @Test
    fun ringSheetScansTheSimulatedRingAndConnects() {
        openProfile("13900000801")
        compose.onNodeWithText("我的指环").performClick()
        waitFor("扫描附近指环")
        compose.onNodeWithText("扫描附近指环").performClick()
        waitFor("BR-Ring")
        compose.onNodeWithText("连接").performClick()
        waitFor("已连接 · BR-Ring", substring = true)
    }

    @Test
    fun syncedAbnormalHeartRateShowsTheAlertsDialog() {
        openProfile("13900000804")
        // A record newer than the account (history before it is skipped) with a heart rate past the limit.
        System.setProperty("bellavia.ring.history.4.time", "${System.currentTimeMillis() / 1000}")
        System.setProperty("bellavia.ring.history.4.heartRate", "130")
        compose.onNodeWithText("我的指环").performClick()
        waitFor("扫描附近指环")
        compose.onNodeWithText("扫描附近指环").performClick()
        waitFor("BR-Ring")
        compose.onNodeWithText("连接").performClick()
        waitFor("健康提醒")
        waitFor("130", substring = true)
        compose.onNodeWithText("我知道了").performClick()
        // The dialog must leave the tree after 我知道了, not merely lose focus.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("健康提醒").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun editedBasicInfoIsSavedAndShownAfterARestart() {
        signIn("13900000805", "健康录")
        user.waitForRecoveryBanner()
        compose.onNodeWithContentDescription("编辑基础信息").performClick()
        waitFor("28天")
        // The last + on the form steps the cycle length by one day, from 28 to 29.
        compose.onAllNodesWithText("+").onLast().performScrollTo().performClick()
        waitFor("29天")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // Saving closes the editor; its 基础信息 title disappearing is the signal.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("基础信息").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("养生录").onLast().performClick()
        waitFor("月儿")
        compose.onNodeWithText("月儿").performClick()
        compose.onNodeWithContentDescription("编辑").performClick()
        compose.onNodeWithText("用户名").performTextReplacement("小月")
        compose.onNodeWithText("头像 URL").performTextReplacement("https://img.example/moon.png")
        compose.onNodeWithText("保存").performClick()
        waitFor("小月")
        val saved = runBlocking { BackendApiClient.get("/api/user/profile", emptyMap(), AuthManager.getToken(app)).data as Map<*, *> }
        // The backend answer is parsed JSON, so the cycle length comes back as the Double 29.0.
        assertEquals(listOf(29.0, "小月", "https://img.example/moon.png"), listOf(saved["avgCycleLen"], saved["nickname"], saved["avatar"]))
        // Recreating the activity proves the 29-day value is reloaded rather than kept in memory.
        user.scenario!!.recreate()
        waitFor("健康录")
        user.waitForRecoveryBanner()
        compose.onNodeWithContentDescription("编辑基础信息").performClick()
        waitFor("29天")
    }

    @Test
    fun encyclopediaListsTheStandInsVolumesAndOpensAnEntry() {
        signIn("13900000803", "月华广记")
        waitFor("脏腑")
        assert(compose.onAllNodesWithText("月信卷").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("肝系统").performClick()
        waitFor("经络：足厥阴肝经。常用穴：太冲、期门、肝俞。")
    }
}
