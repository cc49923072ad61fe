/*
 * Writes one daily health entity to the local database, keyed by timestamp and MAC, and counts
 * only writes that change stored data. run reads the row before and after
 * insertOrMergeByTimestamp. When the row is new or differs, it bumps the shared counter and
 * publishes tsMs to RingState.lastDbWrite.
 */
package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import kotlin.jvm.internal.Ref

/**
 * 数据库写入步骤
 *
 * - 按 (timestamp_ms, mac) 查询已有行
 * - 插入或合并后再次查询，有变化时计数并记录
 */
internal class DbInsertStep(
    private val sdk: RingSDK,
    private val tsMs: Long,
    private val mac: String,
    private val entity: DailyHealthDataEntity,
    private val dbInsertCount: Ref.IntRef
) {
    suspend fun run() {
        try {
            val db = RingHealthDatabase.getDatabase(sdk.context)
            val dao = db.dailyHealthDataDao()
            val existing = dao.getByTimestampAndMac(tsMs, mac)
            val rowId = dao.insertOrMergeByTimestamp(entity)
            // A -1 row id ends the step with no re-read, count or notification.
            if (rowId == -1L) {
                return
            }
            val afterState = dao.getByTimestampAndMac(tsMs, mac)
            // Rows are compared with equals, so a merge that leaves every field unchanged is not
            // counted or announced.
            val meaningful = (existing == null) || (existing != afterState)
            if (meaningful) {
                dbInsertCount.element++
                Log.d(TAG, "  [DB] ✅ #${dbInsertCount.element} rowId=$rowId mac=$mac ts=$tsMs spo2=${afterState?.bloodOxygen} merged=${existing != null}")
                // Notify observers that a new row was written.
                RingState.lastDbWrite.value = tsMs
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the caller's counter and the lastDbWrite
            // notification are left untouched.
            Log.e(TAG, "  [DB] insert/merge failed: ${e.message}")
        }
    }

    private companion object {
        private const val TAG = "RingSDK"
    }
}
