/*
 * Stores per-measurement records and works as an upload queue: insertRecord writes a row
 * (replacing one with the same id), getUnuploaded returns the oldest rows whose uploadedAt is
 * still null, and markUploaded stamps those ids so later batches skip them.
 */
package com.bellavia.ring.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** 单次测量记录 DAO */
@Dao
interface MeasurementRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: MeasurementRecordEntity)

    /**
     * Oldest pending records come first; limit caps the batch size.
     */
    @Query("SELECT * FROM measurement_records WHERE uploadedAt IS NULL ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getUnuploaded(limit: Int): List<MeasurementRecordEntity>

    @Query("UPDATE measurement_records SET uploadedAt = :uploadedAt WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<Long>, uploadedAt: Long)

    @Query("SELECT * FROM measurement_records WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): MeasurementRecordEntity?
}
