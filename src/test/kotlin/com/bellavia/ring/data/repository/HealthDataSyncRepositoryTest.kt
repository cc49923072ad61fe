package com.bellavia.ring.data.repository

import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.MeasurementRecordEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.testutil.BackendStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's HealthDataSyncRepository (RingHealthApplication.healthDataSyncRepository) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HealthDataSyncRepositoryTest {
    private val app: RingHealthApplication = ApplicationProvider.getApplicationContext()
    private val db = RingHealthDatabase.getDatabase(app)
    /**
     * A getter, so each access reads the application's current instance.
     */
    private val repo get() = app.healthDataSyncRepository
    private val mac = "AA:BB:CC:DD:EE:01"

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        BackendStandIn.start()
        db.clearAllTables()
        AuthManager.logout(app)
    }

    private fun login(phone: String) = runBlocking(Dispatchers.IO) {
        AuthManager.sendSmsCode(phone)
        assertTrue(AuthManager.loginByCode(app, phone, BackendStandIn.lastSmsCode(phone)!!).isSuccess())
    }

    /**
     * Three daily rows one minute apart with heart rates 70, 71, 72 and steps 0, 100, 200, plus
     * one measurement record at start.
     */
    private fun writeRows(start: Long) = runBlocking(Dispatchers.IO) {
        (0 until 3).forEach { i ->
            val ts = start + i * 60_000L
            db.dailyHealthDataDao().insert(DailyHealthDataEntity(timestamp = ts, date = DailyHealthDataEntity.dayBoundaryMs(ts),
                deviceMacAddress = mac, heartRate = 70 + i, bloodOxygen = 97, steps = 100 * i))
        }
        db.measurementRecordDao().insertRecord(MeasurementRecordEntity(start, start, 72, 45, 30, 3650, 88f, "良好", "ring_ai",
            mapOf("心" to "正常"), mapOf("心" to 0.9f)))
    }

    @Test
    fun uploadsOnceThenFreshInstallRecoversTheRows() = runBlocking(Dispatchers.IO) {
        val phone = "13800000401"
        login(phone)
        val start = System.currentTimeMillis() + 3_600_000L
        writeRows(start)

        // The first sync sends 1 measurement record and 3 daily rows; afterwards neither DAO has
        // unuploaded rows and a second sync reports nothing.
        val first = repo.syncAll().getOrThrow()
        assertEquals(1, first.mrUploaded)
        assertEquals(3, first.dhdUploaded)
        assertTrue(db.dailyHealthDataDao().getUnuploaded(50).isEmpty())
        assertTrue(db.measurementRecordDao().getUnuploaded(50).isEmpty())
        assertFalse(repo.syncAll().getOrThrow().hasAny)
        val stored = BackendStandIn.userState(phone)!!
        assertEquals(3, (stored["daily"] as List<*>).size)
        assertEquals(1, (stored["records"] as List<*>).size)

        // 重装：本地库与恢复标记都清空，从替身恢复同样的行
        db.clearAllTables()
        HealthDataSyncRepository.clearRecoveryGate(app)
        // Must report success before recovery is attempted.
        assertTrue(repo.fetchUserCreatedAtBeforeSync())
        val recovered = repo.recoverHistoryIfNeeded().getOrThrow()
        // All 3 rows merge back in timestamp order with heart rates 70, 71, 72, each with
        // uploadedAt set and the original MAC.
        assertEquals(3, recovered.merged)
        val rows = db.dailyHealthDataDao().getSince(start)
        assertEquals(listOf(70, 71, 72), rows.map { it.heartRate })
        assertTrue(rows.all { it.uploadedAt != null && it.deviceMacAddress == mac })
        // A second recovery is skipped until the gate is cleared again.
        assertTrue(repo.recoverHistoryIfNeeded().getOrThrow().skipped)
    }

    @Test
    fun withoutTokenOrWithTheStandInDownNothingIsMarkedAndNothingThrows() = runBlocking(Dispatchers.IO) {
        // Rows written while logged out.
        writeRows(System.currentTimeMillis())
        // 未登录：空摘要，行保持未上传
        assertFalse(repo.syncAll().getOrThrow().hasAny)

        login("13800000402")
        val url = System.getProperty("bellavia.backend.url")
        // Loopback port 9 is expected to refuse the connection; the URL is restored in finally.
        System.setProperty("bellavia.backend.url", "http://127.0.0.1:9")
        try {
            // syncAll still returns success with an empty summary, while recovery returns a failed
            // Result; neither throws.
            assertFalse(repo.syncAll().getOrThrow().hasAny)
            assertTrue(repo.recoverHistoryIfNeeded().isFailure)
        } finally {
            System.setProperty("bellavia.backend.url", url)
        }
        // All 3 daily rows and the record are still unuploaded after every attempt.
        assertEquals(3, db.dailyHealthDataDao().getUnuploaded(50).size)
        assertEquals(1, db.measurementRecordDao().getUnuploaded(50).size)
    }
}
