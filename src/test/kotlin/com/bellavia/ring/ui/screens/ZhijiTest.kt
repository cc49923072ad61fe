package com.bellavia.ring.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.testutil.BackendStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 知己录：周回顾、点对点关注 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ZhijiTest {
    @Before
    fun setUp() {
        BackendStandIn.start()
        LocalCache.init(ApplicationProvider.getApplicationContext())
    }

    /**
     * The random part has the same 10,000,000 to 99,999,998 range as in WellnessSyncTest; callers
     * may pass a phone to reuse it later.
     */
    private fun login(phone: String = "137" + (10_000_000 + (Math.random() * 89_999_999).toLong())): String = runBlocking {
        BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone))
        (BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone))).data as Map<*, *>)["token"] as String
    }

    @Test
    fun weekReviewCountsTheSyncedTasks() = runBlocking {
        val tok = login()
        val today = LocalDate.now().toString()
        for (id in listOf("肝气郁结_1", "肝气郁结_2")) {
            BackendApiClient.post("/api/wellness/tasks", mapOf("logDate" to today, "taskId" to id), tok)
        }
        var review: WellnessReviewData? = null
        // review!! below throws if the second callback has not run by the time this call returns.
        ZhijiDataEngine.loadStatsFromAPI(tok, ZhijiPeriod.WEEK, {}, { review = it }, {})
        val w = review!!
        // The three category counts must add up to the total, and so must the third values of
        // top3.
        assertEquals(w.total, w.lightCount + w.dailyCount + w.deepCount)
        assertEquals(2, w.total)
        assertEquals(w.total, w.top3.sumOf { it.third })
    }

    @Test
    fun acceptedFollowRequestShowsThePeersSummary() = runBlocking {
        // The "139" prefix keeps B's phone different from A's default "137" one.
        val phoneB = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        val tokB = login(phoneB)
        val tokA = login()
        val sendResult = mutableStateOf<Pair<Boolean, String>?>(null)
        sendPhoneRequest(tokA, mutableStateOf(false), sendResult, mutableStateOf(phoneB), mutableStateOf(true))
        assertEquals(true, sendResult.value?.first)
        AppState.fetchPeerData(tokB)
        // single() also fails the test unless B has exactly one incoming request.
        val req = AppState.peerIncomingRequests.single()
        acceptRequest(req, tokB, mutableStateOf(req.id))
        AppState.fetchPeerData(tokA)
        val peer = AppState.peerFollowing.single()
        // Only the last four digits are compared, since the summary's phone is masked.
        assertEquals(phoneB.takeLast(4), AppState.peerHealthSummaries[peer.userId]!!.maskedPhone.takeLast(4))
    }
}
