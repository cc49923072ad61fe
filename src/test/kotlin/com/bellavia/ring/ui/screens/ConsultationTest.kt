package com.bellavia.ring.ui.screens

import androidx.compose.ui.test.onNodeWithText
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

/** 知己录：联系养护顾问（顾问列表 → 建立咨询 → 打开顾问对话），经 MainActivity 登录后进入，后端为替身 */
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
}
