package com.bellavia.ring.ui.screens

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import com.bellavia.ring.testutil.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 知己录：联系养护顾问（顾问列表 → 建立咨询 → 打开顾问对话）与 AI 顾问的会话列表，经 MainActivity 登录后进入，后端为替身 */
@RunWith(RobolectricTestRunner::class)
class ConsultationTest {
    @get:Rule
    val signedIn = SignedInApp()

    @Test
    fun contactAdvisorOpensAChatWithTheListedDoctor() {
        BackendStandIn.makeDoctor("13800000901")
        val token = signedIn.signIn("13900000901")
        signedIn.open("知己录")
        signedIn.waitFor("联系养护顾问")
        signedIn.compose.onNodeWithText("联系养护顾问").performScrollTo().performClick()
        signedIn.waitFor("开始与养护顾问沟通")
        val list = runBlocking { BackendApiClient.get("/api/doctor/consultations", emptyMap(), token).data as Map<*, *> }["list"] as List<*>
        val doctor = BackendStandIn.userState("13800000901")!!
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
        for (q in listOf("黄体期腰酸怎么缓解？", "我的准备度偏低意味着什么？")) {
            header()[1].performClick()
            signedIn.waitFor(q)
            signedIn.compose.onNodeWithText(q).performClick()
            signedIn.waitUntil { sessions(token).any { it["title"] == q && (it["messageCount"] as Number).toInt() == 2 } }
        }
        header()[0].performClick()
        signedIn.waitFor("会话列表")
        signedIn.compose.onAllNodesWithText("✕")[0].performClick()
        signedIn.waitUntil { sessions(token).size == 1 }
        assertEquals("黄体期腰酸怎么缓解？", sessions(token).single()["title"])
        assertEquals(1, signedIn.compose.onAllNodesWithText("✕").fetchSemanticsNodes().size)
    }

    private fun sessions(token: String) = runBlocking {
        (BackendApiClient.get("/api/chat/sessions", emptyMap(), token).data as Map<*, *>)["list"] as List<Map<*, *>>
    }
}
