package com.bellavia.ring.ui.screens

import android.Manifest
import android.os.Looper
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.RingResponseListener
import com.bellavia.ring.data.MockData
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingSDK
import com.bellavia.ring.testutil.BackendStandIn
import com.lm.sdk.LmAPI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The organ scan as the TCM screen runs it: OrganScanRunner over RingSDK and the simulated ring's PPG samples. */
@RunWith(RobolectricTestRunner::class)
class OrganScanTest {

    @get:Rule
    val compose = createComposeRule()

    private val app: RingHealthApplication = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // Clears the tick and PPG script so the next test's ring starts with its defaults.
        listOf("tickMs", "ppg").forEach { System.clearProperty("bellavia.ring.$it") }
    }

    private fun advanceUntil(done: () -> Boolean) {
        repeat(500) {
            // Returns silently after 500 polls (about 10 s of simulated time) even if done is
            // still false, so a timeout surfaces only in the assertions that follow.
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun scanScoresFiveOrgansStoresAndUploadsTheRecord() {
        BackendStandIn.start()
        System.setProperty("bellavia.ring.tickMs", "20")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val phone = "13800000601"
        val token = runBlocking(Dispatchers.IO) {
            AuthManager.sendSmsCode(phone)
            AuthManager.loginByCode(app, phone, BackendStandIn.lastSmsCode(phone)!!)
            AuthManager.getToken(app)
        }
        val sdk = RingSDK(app).apply { initialize() }
        // Registers a RingResponseListener over sdk with LmAPI, tying the ring's command replies
        // to this sdk instance.
        LmAPI.addWLSCmdListener(app, RingResponseListener(sdk))
        sdk.startScanning()
        advanceUntil { RingState.scannedDevices.value.isNotEmpty() }
        sdk.connectToDevice(RingState.scannedDevices.value.single())
        advanceUntil { RingState.connectionStatus.value.isConnected }

        val scores = mutableStateOf<Map<String, Float>>(emptyMap())
        val lastScanTime = mutableStateOf(0L)
        // Parent of the runner's scope, so scan can wait for the uploads the runner launches.
        val uploads = Job()
        fun scan(): Map<String, Float> {
            // A new runner per scan, but scores and lastScanTime are the shared states that the
            // assertions read afterwards.
            val run = OrganScanRunner(sdk, mutableStateOf(null), mutableStateOf(false), mutableStateOf(0),
                mutableStateOf(null), CoroutineScope(Dispatchers.IO + uploads), mutableStateOf(emptyMap()), scores,
                mutableStateOf(false), mutableStateOf(MockData.tcmPattern), lastScanTime, app, token)
            val done = CoroutineScope(Dispatchers.IO).async { run() }
            // The runner runs on IO while the main looper is advanced here, so work it posts to
            // the main thread can progress.
            advanceUntil { done.isCompleted }
            runBlocking { uploads.children.forEach { it.join() } }
            return scores.value
        }

        val first = scan()
        assertEquals(setOf("心", "肝", "脾", "肺", "肾"), first.keys)
        val record = runBlocking(Dispatchers.IO) {
            // The scan time set in lastScanTime is also the stored record's id.
            RingHealthDatabase.getDatabase(app).measurementRecordDao().getById(lastScanTime.value)
        }
        assertNotNull(record)
        assertEquals(first.keys, record!!.organScores.keys)
        val stored = BackendStandIn.userState(phone)!!
        val analysis = (stored["analyses"] as List<*>).single() as Map<*, *>
        assertEquals("ring_ai", analysis["appSource"])
        assertEquals(first.keys, (analysis["organScores"] as Map<*, *>).keys)
        assertEquals(1, (stored["records"] as List<*>).size)

        System.setProperty("bellavia.ring.ppg", "118000,121000,127000,131000,126000,119000,116000,117000")
        // The scripted samples must change at least one score compared with the default signal.
        assertNotEquals(first, scan())
    }

    @Test
    fun scanInsideCooldownIsRefusedWithMessage() {
        // The last scan was 30 minutes ago and the cooldown passed below is 4 hours, so the click
        // lands inside it.
        val lastScanTime = mutableStateOf(System.currentTimeMillis() - 30 * 60_000L)
        val cooldownMessage = mutableStateOf("")
        val showCooldownDialog = mutableStateOf(false)
        val showScanConfirmDialog = mutableStateOf(false)
        val button = TCMAnalysisItemContent(
            4 * 3_600_000L, mutableStateOf(RingConnectionStatus(isConnected = true)), mutableStateOf(false),
            lastScanTime, mutableStateOf(""), cooldownMessage, showCooldownDialog, mutableStateOf(false),
            showScanConfirmDialog
        )
        // The content is a LazyItemScope extension, so it needs a LazyColumn item to be composed.
        compose.setContent { LazyColumn { item { button(this) } } }

        compose.onNodeWithText("指环AI脏腑").performClick()

        // About 3 h 30 min minus a few milliseconds remain at the click, and the expected text
        // shows 29 minutes, so partial minutes are dropped.
        assertEquals("每4小时可测量一次\n距下次可测量还需 3 小时 29 分钟", cooldownMessage.value)
        assertEquals(true, showCooldownDialog.value)
        assertFalse(showScanConfirmDialog.value)
    }
}
