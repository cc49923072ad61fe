/*
 * Stores one health sample in the Room database and checks what HealthMetricAlertEvaluator reports
 * for the past hour on that device: a heart rate of 130 and SpO2 of 90 each yield an abnormal row,
 * while 72 and 98 yield none.
 */
package com.bellavia.ring.data

import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HealthMetricAlertEvaluatorTest {

    /**
     * The evaluation is filtered by mac, and each test passes its own, so rows from the other test
     * are not counted.
     */
    private fun alertsAfterSync(mac: String, heartRate: Int, spo2: Int): PostSyncHealthAlertResult = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        LocalCache.init(context)
        val now = System.currentTimeMillis()
        // One minute old, inside the window from now − 1 h to now passed below.
        val ts = now - 60_000L
        // hrv, temperature and stressIndex are fixed, so only heartRate and spo2 differ between
        // tests.
        RingHealthDatabase.getDatabase(context).dailyHealthDataDao().insertOrMergeByTimestamp(
            DailyHealthDataEntity(
                timestamp = ts, date = DailyHealthDataEntity.dayBoundaryMs(ts), deviceMacAddress = mac,
                heartRate = heartRate, bloodOxygen = spo2, hrv = 60, temperature = 3650, stressIndex = 30,
            ),
        )
        HealthMetricAlertEvaluator.collectPostSyncAlerts(context, now - 3_600_000L, now, mac)
    }

    @Test
    fun abnormalReadingRaisesAlert() {
        val res = alertsAfterSync("AA:00", heartRate = 130, spo2 = 90)
        // Exactly two rows, heart rate first, then SpO2, each starting with the reading's value.
        assertEquals(2, res.rows.size)
        assertTrue(res.rows[0].line.startsWith("心率在统计区间内曾达 130"))
        assertTrue(res.rows[1].line.startsWith("血氧在统计区间内曾低至 90%"))
        assertTrue(res.rows.all { it.isAbnormal() })
    }

    @Test
    fun normalReadingRaisesNone() {
        val res = alertsAfterSync("BB:00", heartRate = 72, spo2 = 98)
        assertTrue(res.rows.isEmpty())
    }
}
