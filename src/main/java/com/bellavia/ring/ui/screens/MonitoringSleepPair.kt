/*
 * Null-safe loader for last night's sleep statistics and morning window. It yields null when the
 * SDK receiver is null.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.local.SleepMorningWindowMeta
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.sdk.RingSDK

internal suspend fun RingSDK?.loadSleepPair(): Pair<SleepNightStatistics, SleepMorningWindowMeta>? =
    this?.getLastNightSleepForMonitoring()
