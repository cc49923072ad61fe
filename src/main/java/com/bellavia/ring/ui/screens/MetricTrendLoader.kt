/*
 * Suspends while it reads, from the local database's daily data DAO, the daily health rows stored
 * since the trend window start.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase

suspend fun loadMetricTrend(context: Context): List<DailyHealthDataEntity> {
    val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
    val startMs = trendAggregateDataStartMs()
    return dao.getSince(startMs)
}
