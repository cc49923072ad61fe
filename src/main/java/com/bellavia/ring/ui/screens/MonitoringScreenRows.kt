/*
 * Loads the daily health rows between the given start and end times from the app's local database;
 * being suspend, it must run inside a coroutine.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase

internal suspend fun loadRows(
    context: Context,
    startOfDay: Long,
    endOfDay: Long
): List<DailyHealthDataEntity> {
    val database = RingHealthDatabase.getDatabase(context)
    return database.dailyHealthDataDao().getByDateRange(startOfDay, endOfDay)
}
