/*
 * Room access to per-sample health rows that are keyed by timestamp and device MAC. Readers query
 * by day, timestamp window, device or upload state. The upload path reads rows whose uploadedAt is
 * null, oldest first, and then stamps them with markUploaded. insertOrMergeByTimestamp is the
 * write path: it folds a new sample into the existing row for the same timestamp and MAC instead
 * of adding a second row. It relies on mergeDailyHealthFields, which clears uploadedAt when a
 * value changes, so the changed row is uploaded again.
 */
package com.bellavia.ring.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface DailyHealthDataDao {
    @Insert
    suspend fun insert(data: DailyHealthDataEntity): Long

    @Update
    suspend fun update(data: DailyHealthDataEntity)

    /**
     * LIMIT 1 returns a single row, but the query sets no order, so it does not decide which row
     * comes back if two rows share a timestamp and MAC.
     */
    @Query("SELECT * FROM daily_health_data WHERE timestamp = :timestamp AND deviceMacAddress = :mac LIMIT 1")
    suspend fun getByTimestampAndMac(timestamp: Long, mac: String): DailyHealthDataEntity?

    @Query("SELECT * FROM daily_health_data WHERE date >= :startDate AND date <= :endDate ORDER BY timestamp DESC")
    suspend fun getByDateRange(startDate: Long, endDate: Long): List<DailyHealthDataEntity>

    /**
     * Rows come back oldest first, so each batch of at most limit rows is uploaded in time order.
     */
    @Query("SELECT * FROM daily_health_data WHERE uploadedAt IS NULL ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getUnuploaded(limit: Int): List<DailyHealthDataEntity>

    @Query("UPDATE daily_health_data SET uploadedAt = :uploadedAt WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<Long>, uploadedAt: Long)

    @Query("SELECT * FROM daily_health_data WHERE deviceMacAddress = :mac ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestByMac(mac: String): DailyHealthDataEntity?

    @Query("SELECT * FROM daily_health_data WHERE deviceMacAddress = :mac AND timestamp >= :sinceTs AND bloodOxygen IS NOT NULL AND bloodOxygen BETWEEN 88 AND 100 ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestValidBloodOxygenSince(mac: String, sinceTs: Long): DailyHealthDataEntity?

    @Query("SELECT * FROM daily_health_data WHERE timestamp >= :startTs AND timestamp < :endTs ORDER BY timestamp DESC")
    suspend fun getByTimestampRange(startTs: Long, endTs: Long): List<DailyHealthDataEntity>

    /**
     * The window is half-open, [startTs, endTs), so a sample exactly at endTs belongs only to the
     * next window.
     */
    @Query("SELECT * FROM daily_health_data WHERE timestamp >= :startTs AND timestamp < :endTs AND deviceMacAddress = :mac ORDER BY timestamp ASC")
    suspend fun getByTimestampRangeAndMac(startTs: Long, endTs: Long, mac: String): List<DailyHealthDataEntity>

    @Query("SELECT * FROM daily_health_data WHERE timestamp >= :startTs ORDER BY timestamp ASC")
    suspend fun getSince(startTs: Long): List<DailyHealthDataEntity>

    /**
     * Returns the latest limit rows, in ascending order.
     */
    @Query("SELECT * FROM (SELECT * FROM daily_health_data ORDER BY timestamp DESC LIMIT :limit) ORDER BY timestamp ASC")
    suspend fun getRecent(limit: Int): List<DailyHealthDataEntity>

    @Query("SELECT COUNT(*) FROM daily_health_data")
    suspend fun count(): Int

    /** 获取已上传数据中的最大时间戳 */
    @Query("SELECT MAX(timestamp) FROM daily_health_data WHERE uploadedAt IS NOT NULL")
    suspend fun getMaxUploadedTimestamp(): Long?

    @Transaction
    suspend fun insertOrMergeByTimestamp(entity: DailyHealthDataEntity): Long {
        val existing = getByTimestampAndMac(entity.timestamp, entity.deviceMacAddress)
        return if (existing != null) {
            val merged = mergeDailyHealthFields(existing, entity)
            // When the merge changed nothing, the write is skipped, so repeating an identical
            // sample keeps its upload stamp.
            if (merged != existing) {
                update(merged)
            }
            merged.id
        } else {
            val insertedId = insert(entity)
            // An id of -1 means no row was written. In that case the row is read again and its id
            // is returned, or -1 if it is still missing.
            if (insertedId != -1L) insertedId
            else getByTimestampAndMac(entity.timestamp, entity.deviceMacAddress)?.id ?: -1L
        }
    }
}
