/*
 * Both tests call the screen's wellness functions against BackendStandIn, which is started before
 * each test, with LocalCache bound to the Robolectric application. One test checks that a task
 * marked done with an unusable token is cleared again, both in memory and in the cache. The other
 * checks that a sync merges server-side and device-only completions, and that the dashboard sync
 * sets moonPoints to 8 in the passed state and in AppState.
 */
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

/** 养生任务完成记录：服务端拒绝时回滚，离线完成的任务在下次同步时补交 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WellnessSyncTest {
    private val today = LocalDate.now()
    /**
     * JUnit makes a new instance for each test, so this starts at 0 in each test.
     */
    private val moonPoints = mutableStateOf(0)

    @Before
    fun setUp() {
        BackendStandIn.start()
        LocalCache.init(ApplicationProvider.getApplicationContext())
    }

    private fun token(): String = runBlocking {
        // Math.random() times 89,999,999, truncated and plus 10,000,000, gives 10,000,000 to
        // 99,999,998, so the phone has 11 digits (0.5 gives "13654999999") and each call most
        // likely makes a new user.
        val phone = "136" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        BackendApiClient.post("/api/auth/sms/send", mapOf("phone" to phone))
        (BackendApiClient.post("/api/auth/login/code", mapOf("phone" to phone, "code" to BackendStandIn.lastSmsCode(phone))).data as Map<*, *>)["token"] as String
    }

    @Test
    fun rejectedCheckRollsBackTheTaskAndTheCheckin() = runBlocking {
        val done = mutableStateOf(setOf("肝气郁结_1", "daily_checkin"))
        // The daily_checkin id is preloaded too, and the test expects it removed along with the
        // task.
        checkWellnessTask(today.toString(), "肝气郁结_1", "not-a-token", true, today, moonPoints, done)
        assertEquals(emptySet<String>(), done.value)
        assertEquals(emptySet<String>(), parseTodayCompletedIds(today))
    }

    @Test
    fun completionKeptOnlyOnThisDeviceIsUploadedOnSync() = runBlocking {
        val tok = token()
        BackendApiClient.post("/api/wellness/tasks", mapOf("logDate" to today.toString(), "taskId" to "肝气郁结_2"), tok)
        saveTodayCompletedIds(today, setOf("肝气郁结_3"))
        val done = mutableStateOf(emptySet<String>())
        syncTodayCompletions(today, tok, done)
        assertEquals(setOf("肝气郁结_2", "肝气郁结_3"), done.value)
        syncWellnessDashboard(tok, today, moonPoints, mutableStateOf(0), done)
        assertEquals(8, moonPoints.value)
        assertEquals(8, AppState.moonPoints)
    }
}
