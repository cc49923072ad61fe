/*
 * Fetches daily health rows from sinceMs onward by getting the database's daily DAO and returning
 * its getSince result.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase

internal suspend fun loadRecentDailyRows(context: Context, sinceMs: Long): List<DailyHealthDataEntity> {
    val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
    return dao.getSince(sinceMs)
}
