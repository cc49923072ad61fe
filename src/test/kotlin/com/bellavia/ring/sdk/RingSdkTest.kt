/*
 * Drives RingSDK against the simulated ring under Robolectric. Each test sets the bellavia.ring.*
 * system properties it needs before the step that reads them. setUp resets shared RingState,
 * builds and initializes the SDK and registers a RingResponseListener for it with LmAPI, and
 * tearDown undoes these and clears the properties. Each test binds a ring by scanning and
 * connecting, moves simulated time forward with advance, and then asserts on the global RingState
 * flows, the SDK or the Room database.
 */
package com.bellavia.ring.sdk

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.RingResponseListener
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.RingHealthDatabase
import com.lm.sdk.LmAPI
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The simulated ring (stubs/ring.properties, overridden here by bellavia.ring.* properties) through RingSDK. */
@RunWith(RobolectricTestRunner::class)
class RingSdkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var sdk: RingSDK

    @Before
    fun setUp() {
        // tickMs is set to 100, the same step by which advance idles the main looper on each
        // iteration.
        System.setProperty("bellavia.ring.tickMs", "100")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // RingState is global and outlives a test, so a measuring flag left set by an earlier test
        // is cleared before the SDK is built.
        RingState.isMeasuring.value = false
        sdk = RingSDK(app)
        sdk.initialize()
        LmAPI.addWLSCmdListener(app, RingResponseListener(sdk))
    }

    @After
    fun tearDown() {
        sdk.disconnect()
        LmAPI.removeWLSCmdListener(app)
        // Every property a test sets must be listed here, or it stays set for later tests in the
        // same JVM.
        listOf("tickMs", "battery", "heartRate", "history.4.time", "history.4.heartRate", "inRange").forEach {
            System.clearProperty("bellavia.ring.$it")
        }
    }

    /** Runs the main looper for [ms] of simulated time, letting background (IO) work finish between steps. */
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) {
        // Runs ms / 100 steps and drops the remainder. For example, advance(1500) makes 15 steps
        // of 100 ms simulated time with about 300 ms of real sleep, while advance(150) makes only
        // one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    private fun bindRing(): String {
        sdk.startScanning()
        advance(300)
        // single() throws unless exactly one device was found during the 300 ms of scanning.
        val ring = RingState.scannedDevices.value.single()
        sdk.connectToDevice(ring)
        advance(300)
        return ring.address
    }

    @Test
    fun scanConnectAndBindShowsRingConnectedWithItsBattery() {
        System.setProperty("bellavia.ring.battery", "64")
        bindRing()
        val status = RingState.connectionStatus.value
        assertTrue(status.isConnected)
        assertEquals("BR-Ring", status.deviceName)
        assertEquals(64, status.batteryLevel)
        assertTrue(sdk.hasBoundDevice())
    }

    @Test
    fun heartRateMeasurementReachesRingState() {
        System.setProperty("bellavia.ring.heartRate", "83")
        bindRing()
        val started = sdk.startHeartRateMeasurement(ignoreCallbacks)
        advance(1500)
        assertTrue(started)
        assertEquals(83, RingState.healthData.value?.heartRate)
        assertEquals(false, RingState.isMeasuring.value)
    }

    @Test
    fun historySyncAfterConnectStoresRecordsAndRaisesAlert() {
        // The sync reads on from the newest stored row; start from an empty table.
        runBlocking(Dispatchers.IO) { RingHealthDatabase.getDatabase(app).clearAllTables() }
        // created_at as /api/user/me gave it (cached): history older than the account is skipped.
        app.getSharedPreferences("ring_prefs", Context.MODE_PRIVATE).edit()
            .putLong("user_created_at_ms", System.currentTimeMillis() - 86_400_000L).commit()
        // Ten minutes ago, in seconds. This is after the cached account creation one day
        // (86,400,000 ms) back, so this entry is kept.
        val abnormalSec = System.currentTimeMillis() / 1000 - 600
        System.setProperty("bellavia.ring.history.4.time", "$abnormalSec")
        System.setProperty("bellavia.ring.history.4.heartRate", "130")
        val mac = bindRing()
        // Cleared after binding, so the final check sees only messages set from this point on,
        // while advance(9000) lets the sync run.
        AppState.pendingPostSyncAlertMessages = emptyList()
        advance(9000)
        val rows = runBlocking {
            RingHealthDatabase.getDatabase(app).dailyHealthDataDao()
                .getByTimestampRangeAndMac(0L, System.currentTimeMillis(), mac)
        }
        // The test sets only heart rate 130. 64 and 78 are not set here, so they come from the
        // simulated ring's configured history.
        assertTrue(rows.mapNotNull { it.heartRate }.containsAll(listOf(64, 78, 130)))
        assertTrue(rows.any { it.bloodOxygen == 97 && it.heartRate == null })
        assertTrue(AppState.pendingPostSyncAlertMessages.any { "130" in it })
    }

    @Test
    fun lostLinkIsReconnectedToTheBoundRing() {
        bindRing()
        System.setProperty("bellavia.ring.inRange", "false")
        // A measurement makes the SDK talk to the ring, which is now out of range, so the dropped
        // link shows within advance(300).
        sdk.startHeartRateMeasurement(ignoreCallbacks)
        advance(300)
        assertFalse(RingState.connectionStatus.value.isConnected)
        System.clearProperty("bellavia.ring.inRange")
        advance(6000)
        assertTrue(RingState.connectionStatus.value.isConnected)
    }

    @Test
    fun autoConnectGivesUpAfterTwoFailedAttempts() {
        bindRing()
        // clearBinding = false keeps the bound ring, which tryAutoConnectToBoundDevice then
        // targets while the ring stays out of range.
        sdk.disconnect(clearBinding = false)
        System.setProperty("bellavia.ring.inRange", "false")
        advance(100)
        sdk.tryAutoConnectToBoundDevice()
        advance(8000)
        assertEquals(RingSDK.AUTO_CONNECT_GIVE_UP_MESSAGE, RingState.autoConnectGiveUpMessage.value)
        assertFalse(RingState.connectionStatus.value.isConnected)
    }

    private val ignoreCallbacks = object : HeartRateMeasurementCallbacks {
        override fun onProgress(percent: Int) {}
        override fun onResult(heartRate: Int, hrv: Int, stress: Int, tempRaw: Int) {}
        override fun onResultWithOxygen(heartRate: Int, bloodOxygen: Int) {}
        override fun onStop() {}
        override fun onSuccess() {}
        override fun onError(code: Int) {}
    }
}
