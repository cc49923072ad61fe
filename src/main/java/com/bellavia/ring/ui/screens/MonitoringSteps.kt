package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.local.DailyHealthDataEntity

/**
 * 近 7 天步数：按日取最大累计步数，返回（日均, 最高, 活跃天数）；无步数记录时三者均为 null。
 * 活跃天数指当日步数不少于 6000 的天数。
 */
internal fun sevenDayStepAggregates(rows: List<DailyHealthDataEntity>): Triple<Double?, Int?, Int?> {
    val since = DailyHealthDataEntity.dayBoundaryMs(System.currentTimeMillis()) - 6 * 86_400_000L
    val daily = rows.filter { it.timestamp >= since && it.steps != null }
        .groupBy { DailyHealthDataEntity.dayBoundaryMs(it.timestamp) }
        .map { (_, dayRows) -> dayRows.maxOf { it.steps!! } }
    if (daily.isEmpty()) return Triple(null, null, null)
    return Triple(daily.average(), daily.max(), daily.count { it >= 6000 })
}

/** SDK 算出的距离（米）：不足 1 公里显示米，否则显示公里 */
internal fun formatSdkStepDistanceM(distanceM: Double): String =
    if (distanceM < 1000.0) "%.0f 米".format(distanceM) else "%.2f 公里".format(distanceM / 1000.0)
