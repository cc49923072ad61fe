/*
 * Reports whether the local database holds a valid blood-oxygen record for this device inside a
 * time window ending now.
 */
package com.bellavia.ring.sdk

import com.bellavia.ring.data.local.RingHealthDatabase

internal class HasRecentSpo2Check(
    private val staleWindowMs: Long,
    private val sdk: RingSDK,
    private val mac: String
) {
/**
 * 本地 daily_health_data 在最近 [staleWindowMs] 内是否存在该设备的有效血氧记录。
 */
suspend fun invoke(): Boolean {
    val cutoff = System.currentTimeMillis() - staleWindowMs
    val dao = RingHealthDatabase.getDatabase(sdk.context).dailyHealthDataDao()
    // Any matching record gives true; none gives false.
    return dao.getLatestValidBloodOxygenSince(mac, cutoff) != null
}
}
