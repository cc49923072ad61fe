package com.bellavia.ring.ui.screens

import android.Manifest
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import com.bellavia.ring.testutil.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 知己录：联系养护顾问（顾问列表 → 建立咨询 → 打开顾问对话）、AI 顾问的会话列表、脏腑趋势、关注者的身心状态，经 MainActivity 登录后进入，后端为替身 */
@RunWith(RobolectricTestRunner::class)
class ConsultationTest {
    @get:Rule
    val signedIn = SignedInApp()
    private val compose get() = signedIn.compose

    @After
    fun tearDown() {
        signedIn.app.ringSDK?.disconnect()
        System.clearProperty("bellavia.ring.tickMs")
    }

    /**
     * Uses the same random 11-digit pattern as the other UI tests, with a 139 prefix, so each call
     * normally yields a new account.
     */
    private fun newPhone() = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())

    @Test
    fun contactAdvisorOpensAChatWithTheListedDoctor() {
        // The doctor account exists before the user signs in, so the advisor list can include it.
        BackendStandIn.makeDoctor("13800000901")
        val token = signedIn.signIn("13900000901")
        signedIn.open("知己录")
        signedIn.waitFor("联系养护顾问")
        signedIn.compose.onNodeWithText("联系养护顾问").performScrollTo().performClick()
        signedIn.waitFor("开始与养护顾问沟通")
        val list = runBlocking { BackendApiClient.get("/api/doctor/consultations", emptyMap(), token).data as Map<*, *> }["list"] as List<*>
        val doctor = BackendStandIn.userState("13800000901")!!
        // The single consultation created from the UI must name the doctor's userId.
        assertEquals(listOf(doctor["userId"]), list.map { (it as Map<*, *>)["doctorId"] })
    }

    @Test
    fun advisorSessionDeletedFromTheListIsGoneFromTheBackend() {
        val token = signedIn.signIn("13900000902")
        signedIn.open("知己录")
        signedIn.waitFor("向中医顾问留言")
        signedIn.compose.onNodeWithText("向中医顾问留言").performScrollTo().performClick()
        // 顶栏：会话列表、新会话、关闭（无文字的图标按钮，与标题同在顶栏）
        val header = { signedIn.compose.onNodeWithText("轻知顾问").onParent().onChildren().filter(hasClickAction()) }
        // Each question goes into its own new session. Waiting for two stored messages on that
        // session keeps the next session from starting while a reply is pending.
        for (q in listOf("黄体期腰酸怎么缓解？", "我的准备度偏低意味着什么？")) {
            header()[1].performClick()
            signedIn.waitFor(q)
            signedIn.compose.onNodeWithText(q).performClick()
            signedIn.waitUntil { sessions(token).any { it["title"] == q && (it["messageCount"] as Number).toInt() == 2 } }
        }
        header()[0].performClick()
        signedIn.waitFor("会话列表")
        // The session that remains must be the first question's, so the first ✕ belongs to the
        // second, later session.
        signedIn.compose.onAllNodesWithText("✕")[0].performClick()
        signedIn.waitUntil { sessions(token).size == 1 }
        assertEquals("黄体期腰酸怎么缓解？", sessions(token).single()["title"])
        assertEquals(1, signedIn.compose.onAllNodesWithText("✕").fetchSemanticsNodes().size)
    }

    @Test
    fun newChatWhileAReplyIsPendingLeavesTheReplyInItsOwnChat() {
        val token = signedIn.signIn(newPhone())
        signedIn.open("知己录")
        // the history recovery banner lies over the chat's header buttons until it goes
        signedIn.waitForRecoveryBanner()
        signedIn.waitFor("向中医顾问留言")
        signedIn.compose.onNodeWithText("向中医顾问留言").performScrollTo().performClick()
        val header = { signedIn.compose.onNodeWithText("轻知顾问").onParent().onChildren().filter(hasClickAction()) }
        val q = "黄体期腰酸怎么缓解？"
        signedIn.compose.onNodeWithText(q).performClick()
        // The new chat is opened right after the question, while its reply is still pending.
        header()[1].performClick()
        signedIn.waitUntil { sessions(token).any { it["title"] == q && (it["messageCount"] as Number).toInt() == 2 } }
        // The pending reply must not show up in the new chat.
        signedIn.compose.onNodeWithText("穴位按压", substring = true).assertDoesNotExist()
        header()[0].performClick()
        signedIn.waitFor("会话列表")
        signedIn.compose.onNodeWithText(q).assertExists()
    }

    @Test
    fun organTrendShowsARingScanAtOnce() {
        // Shorter ticks speed up the simulated ring; tearDown clears the property.
        System.setProperty("bellavia.ring.tickMs", "20")
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val phone = newPhone()
        val token = signedIn.signIn(phone)
        // Seeds a cached organ trend with a 肝 entry only, which the tab reads before any scan.
        runBlocking { BackendApiClient.post("/api/tcm/ring-analysis", mapOf("organDiagnosis" to mapOf("肝" to "肝气郁结"), "organScores" to mapOf("肝" to 0.9)), token) }
        signedIn.open("知己录")
        signedIn.waitFor("肝  疏达自如")
        val sdk = signedIn.app.ringSDK!!
        sdk.startScanning()
        signedIn.waitUntil { RingState.scannedDevices.value.isNotEmpty() }
        sdk.connectToDevice(RingState.scannedDevices.value.single())
        signedIn.waitUntil { RingState.connectionStatus.value.isConnected }
        signedIn.open("脏象录")
        signedIn.waitForRecoveryBanner()
        // The ring's first history sync shows its own banner over the header row until it ends
        signedIn.waitUntil { !RingState.historySyncActive.value }
        compose.onNodeWithText("指环AI脏腑").performClick()
        compose.onNodeWithText("继续").performClick()
        // Two analyses are expected: the seeded one and the one from the ring scan.
        signedIn.waitUntil { (BackendStandIn.userState(phone)!!["analyses"] as List<*>).size == 2 }
        // 扫描诊断了五脏：知己录不再用扫描前缓存的脏腑趋势
        signedIn.open("知己录")
        // Only 肝 was seeded, so 心 shows as 心  -- until the scan's result replaces the cached
        // trend.
        signedIn.waitUntil { compose.onAllNodesWithText("心  --").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun followerSeesTheFollowedUsersOrganStatuses() {
        val phone = newPhone()
        val followed = signedIn.signIn(phone)
        // The follower signs in last, so it is the account the app then opens with.
        val follower = signedIn.signIn(newPhone())
        runBlocking {
            BackendApiClient.post("/api/tcm/ring-analysis", mapOf("organDiagnosis" to mapOf("肝" to "肝气郁结", "心" to "心血虚"), "organScores" to mapOf("肝" to 0.9, "心" to 0.3)), followed)
            // Gson parses JSON numbers in a Map as Double, hence the cast before toInt.
            val id = ((BackendApiClient.post("/api/peer/request", mapOf("phone" to phone), follower).data as Map<*, *>)["id"] as Double).toInt()
            BackendApiClient.put("/api/peer/requests/$id/accept", emptyMap(), followed)
        }
        signedIn.open("知己录")
        signedIn.waitForRecoveryBanner()
        compose.onNodeWithText("点对点关注").performClick()
        signedIn.waitFor("身心状态")
        compose.onNodeWithText("身心状态").performClick()
        signedIn.waitFor("肝 疏达自如")
        signedIn.waitFor("心 心神失养")
    }

    private fun sessions(token: String) = runBlocking {
        (BackendApiClient.get("/api/chat/sessions", emptyMap(), token).data as Map<*, *>)["list"] as List<Map<*, *>>
    }
}
