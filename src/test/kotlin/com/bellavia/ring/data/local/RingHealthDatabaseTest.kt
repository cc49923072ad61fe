/*
 * Round-trips a DailyHealthDataEntity through the Room DAO: insert, mark uploaded, re-insert a
 * changed copy with the same timestamp, then read it back by timestamp range and device.
 */
package com.bellavia.ring.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RingHealthDatabaseTest {

    @Test
    fun storesAndMergesDailyHealthData() = runBlocking {
        val dao = RingHealthDatabase.getDatabase(ApplicationProvider.getApplicationContext()).dailyHealthDataDao()
        val ts = 1_760_000_000_000L
        val row = DailyHealthDataEntity(timestamp = ts, date = DailyHealthDataEntity.dayBoundaryMs(ts), deviceMacAddress = "CC:00", heartRate = 70)
        val id = dao.insertOrMergeByTimestamp(row)
        // Marks the row uploaded at ts + 1, giving the merge below a flag to clear.
        dao.markUploaded(listOf(id), ts + 1)
        // 同一时间戳的第二条样本并入原行，已上传标记清空以便重传
        assertEquals(id, dao.insertOrMergeByTimestamp(row.copy(bloodOxygen = 97)))

        // Range ts to ts + 1 with this MAC selects just this row; it must equal the first insert
        // under the same id, heartRate 70 kept and bloodOxygen 97 added.
        val stored = dao.getByTimestampRangeAndMac(ts, ts + 1, "CC:00")
        assertEquals(listOf(row.copy(id = id, bloodOxygen = 97)), stored)
        assertNull(stored.single().uploadedAt)
    }
}
