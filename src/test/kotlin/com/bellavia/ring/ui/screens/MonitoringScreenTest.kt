/*
 * Runs the 健康录 tab end to end under Robolectric. Each test signs in a fresh account, may script
 * the simulated ring through bellavia.ring.* system properties, binds the ring, then checks the
 * Compose tree or the Room rows the sync wrote. Time moves only through advance, so properties
 * must be set before start and bindRing to affect what the ring reports. setUp and tearDown reset
 * the database, the cached body summary and every ring property, so no test sees another's data.
 */
package com.bellavia.ring.ui.screens

import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollAction
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.local.computeSleepShichenCoverageLocal
import com.bellavia.ring.data.local.mainNightReferenceAnchorMs
import com.bellavia.ring.testutil.SignedInApp
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Monitoring tab (健康录) of a signed-in user through MainActivity, over the ring and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MonitoringScreenTest {
    @get:Rule
    val user = SignedInApp()
    private val compose get() = user.compose
    private val app get() = user.app
    private val day = 86_400_000L

    /** Signed-in user with a profile and a clean database before MainActivity starts. */
    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        System.setProperty("bellavia.ring.tickMs", "100")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RingHealthDatabase.getDatabase(app).clearAllTables()
        // AppState is shared across tests in the process, so without this reset a summary left by
        // an earlier test could show before any sync.
        AppState.bodySummary = null
        // The last four digits come from the clock, so consecutive tests normally sign in as
        // different accounts.
        user.signIn("1390008%04d".format((System.nanoTime() / 1000 % 10000).toInt()), mapOf("birthYear" to 1992))
        // history from the last two days counts as the account's (created_at as /api/user/me gave it, cached)
        app.getSharedPreferences("ring_prefs", Context.MODE_PRIVATE).edit()
            .putLong("user_created_at_ms", System.currentTimeMillis() - 2 * day).commit()
        // runBlocking returns its block's last value, here the Boolean from commit(); ending with
        // Unit gives the method the void return JUnit requires of a @Before method.
        Unit
    }

    @After
    fun tearDown() {
        app.ringSDK?.disconnect()
        // Removes every ring property a test set, history records included, so scripted readings
        // never reach the next test.
        System.getProperties().stringPropertyNames().filter { it.startsWith("bellavia.ring.") }.forEach { System.clearProperty(it) }
    }

    /** Runs the main looper for [ms] of simulated time, letting IO work finish between steps. */
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The real sleep gives Dispatchers.IO work started in this step time to finish;
        // advance(9000) runs 90 steps of 100 ms.
        Thread.sleep(10)
    }

    private fun rows() = runBlocking(Dispatchers.IO) {
        RingHealthDatabase.getDatabase(app).dailyHealthDataDao().getByTimestampRangeAndMac(0L, System.currentTimeMillis(), "C0:FF:EE:12:34:56")
    }

    private fun bindRing(settleMs: Long = 9000) {
        val sdk = app.ringSDK!!
        sdk.startScanning()
        advance(300)
        // single() fails the test unless the 300 ms scan found exactly one device.
        sdk.connectToDevice(RingState.scannedDevices.value.single())
        // The default 9 s lets the connection and its history sync settle; passing 0 returns while
        // the sync is still running.
        advance(settleMs)
    }

    private fun start() {
        user.open("健康录")
        user.waitFor("此刻身体")
    }

    private fun midnightOf(ms: Long) = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun scrollTo(text: String) {
        // Scrolls the first scrollable container until a node with exactly this text is composed,
        // because lazy items off screen are not in the semantics tree.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    }

    @Test
    fun withoutRingTheCardsShowDashes() {
        start()
        assertTrue(shows("指环未连接"))
        scrollTo("心率")
        assertTrue(compose.onAllNodesWithText("--").fetchSemanticsNodes().size >= 6)
    }

    @Test
    fun connectedRingShowsItsHeartRateAndSpo2() {
        System.setProperty("bellavia.ring.heartRate", "76")
        System.setProperty("bellavia.ring.spo2", "96")
        System.setProperty("bellavia.ring.history.1.heartRate", "76")
        System.setProperty("bellavia.ring.history.3.heartRate", "76")
        System.setProperty("bellavia.ring.history.2.spo2", "96")
        // the overview averages today's rows: the three records are from the last seconds, whatever the hour
        val nowSec = System.currentTimeMillis() / 1000
        (1..3).forEach { System.setProperty("bellavia.ring.history.$it.time", "${nowSec - 4 + it}") }
        start()
        bindRing()
        scrollTo("心率")
        // Heart rate is 76 live and in records 1 and 3, and SpO2 is 96 live and in record 2, so
        // averaging today's rows still gives 76 bpm and 96%.
        compose.waitUntil(10_000) { shows("76 bpm") && shows("96%") }
    }

    @Test
    fun historySyncStoresHundredthsAndShowsAWholePercent() {
        System.setProperty("bellavia.ring.history.3.temperature", "36.8")
        start()
        bindRing(0)
        user.waitFor("正在同步智能戒指")
        // The progress is the node containing % next to the sync label. It must be digits followed
        // by %, with a value from 0 to 100.
        val percent = compose.onAllNodes(hasText("%", substring = true) and hasAnySibling(hasText("正在同步智能戒指")))
            .onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(percent, Regex("\\d+%").matches(percent) && percent.dropLast(1).toInt() in 0..100)
        advance(9000)
        // 36.8 in record 3 is stored as the integer 3680, in hundredths.
        assertTrue(rows().any { it.temperature == 3680 })
    }

    @Test
    fun bodySummaryFollowsTheSyncedReadings() {
        start()
        bindRing()
        user.waitFor("心率 78 bpm", substring = true)
        // a newer record, synced on coming back to 健康录 from another tab
        System.setProperty("bellavia.ring.history.4.time", "${System.currentTimeMillis() / 1000 - 60}")
        System.setProperty("bellavia.ring.history.4.heartRate", "112")
        val backToMonitoring = {
            compose.onAllNodesWithText("养生录").onLast().performClick()
            compose.onAllNodesWithText("健康录").onLast().performClick()
        }
        backToMonitoring()
        // A silent sync uploads when its session ends, before the rows it read are stored (they are written
        // unawaited), so the new row goes up with the next sync.
        user.waitUntil { rows().any { it.heartRate == 112 } }
        // This second switch runs the sync that uploads the stored 112 row, and the summary then
        // follows it.
        backToMonitoring()
        user.waitFor("心率 112 bpm", substring = true)
    }

    @Test
    fun bodySummaryShowsTheNetworkErrorWithTheBackendDown() {
        start() // online once, so the restart below finds the cached session and profile
        val url = System.getProperty("bellavia.backend.url")
        System.setProperty("bellavia.backend.url", "http://127.0.0.1:9")
        try {
            start()
            user.waitFor("网络异常，暂时无法获取身体小结，请稍后重试")
        } finally {
            System.setProperty("bellavia.backend.url", url)
        }
    }

    @Test
    fun sleepCardShowsLastNightFromTheSyncedRows() {
        // last night 23:00 … 00:40, one record every 20 minutes: light, deep, deep, REM, light, awake
        val midnight = midnightOf(mainNightReferenceAnchorMs())
        listOf(2, 3, 3, 4, 2, 1).forEachIndexed { i, stage ->
            val n = 4 + i
            System.setProperty("bellavia.ring.history.$n.time", "${(midnight - 3_600_000L + i * 1_200_000L) / 1000}")
            System.setProperty("bellavia.ring.history.$n.sleepType", "$stage")
            System.setProperty("bellavia.ring.history.$n.heartRate", "58")
        }
        start()
        bindRing()
        scrollTo("昨夜睡眠")
        // 5 sleep segments of 20 minutes (the awake record closes the night)
        compose.waitUntil(10_000) { shows("1小时40分") }
        // Only the two stage-3 records count as deep sleep: 2 × 20 = 40 minutes.
        assertTrue(shows("深睡 40分钟"))
    }

    @Test
    fun shichenCoverageBefore4AmCountsTheWholeFinishedNight() {
        // at 02:30 the anchor is 02:30 the day before; that night ran 23:00 … 06:00, a deep-sleep row every 20 minutes
        val anchor = mainNightReferenceAnchorMs(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 2); set(Calendar.MINUTE, 30) }.timeInMillis)
        val midnight = midnightOf(anchor)
        val rows = (0..21).map { i ->
            val ts = midnight - 3_600_000L + i * 1_200_000L
            DailyHealthDataEntity(timestamp = ts, date = DailyHealthDataEntity.dayBoundaryMs(ts), deviceMacAddress = "C0:FF:EE:12:34:56",
                heartRate = 55, sleepType = if (i == 21) 1 else 3)
        }
        // Maps each shichen code to its overlap minutes; the assertion keeps only yin and mao.
        val minutes = computeSleepShichenCoverageLocal(rows, anchor).associate { it.code to it.overlapMin }
        // 寅时 03:00–05:00 whole, 卯时 05:00–06:00
        assertEquals(mapOf("yin" to 120, "mao" to 60), minutes.filterKeys { it == "yin" || it == "mao" })
    }

    @Test
    fun heartRateTrendShowsTheWeeksValues() {
        runBlocking(Dispatchers.IO) {
            val dao = RingHealthDatabase.getDatabase(app).dailyHealthDataDao()
            val now = System.currentTimeMillis()
            listOf(61, 64, 70, 75, 82, 88).forEachIndexed { i, hr ->
                val ts = now - (i + 1) * day + 3_600_000L
                dao.insert(DailyHealthDataEntity(timestamp = ts, date = DailyHealthDataEntity.dayBoundaryMs(ts),
                    deviceMacAddress = "C0:FF:EE:12:34:56", heartRate = hr))
            }
        }
        start()
        scrollTo("心率")
        compose.onAllNodesWithText("心率").onFirst().performClick()
        compose.waitUntil(10_000) { shows("心率趋势") }
        // 88 and 61 are the highest and lowest seeded values. 73 is none of the six, so the trend
        // must compute it from them.
        assertTrue(shows("88 bpm") && shows("61 bpm") && shows("73 bpm"))
    }
}
