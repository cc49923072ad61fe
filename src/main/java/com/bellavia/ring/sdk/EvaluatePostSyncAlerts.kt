/*
 * Collects metric alerts for the window from the history request time up to now, then publishes
 * them to AppState on the main thread. Only the AppState writes switch to Dispatchers.Main. Any
 * exception is logged and swallowed.
 */
package com.bellavia.ring.sdk

import android.util.Log

import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.PostSyncHealthAlertResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 历史同步结束后，汇总从 [historyRequestedAtMs] 到当前时间的指标告警，并在主线程写入 AppState。
 */
internal suspend fun RingSDK.evaluatePostSyncAlerts(
	historyRequestedAtMs: Long,
	deviceMac: String,
) {
	try {
		val now = System.currentTimeMillis()
		val res: PostSyncHealthAlertResult = HealthMetricAlertEvaluator.collectPostSyncAlerts(
			context = context,
			incrementalFromMs = historyRequestedAtMs,
			nowMs = now,
			deviceMac = deviceMac,
		)
		withContext(Dispatchers.Main) {
			AppState.syncHealthAlertPeriod = res.periodDescription
			AppState.syncAbnormalAlertRows = res.rows
			// The period and rows are always replaced, but pending messages are kept as they were
			// when this run produced none.
			if (res.messages.isNotEmpty()) {
				AppState.pendingPostSyncAlertMessages = res.messages
			}
		}
	} catch (e: Exception) {
		Log.w("RingSDK", "postHistoryMetricAlerts: ${e.message}")
	}
}
