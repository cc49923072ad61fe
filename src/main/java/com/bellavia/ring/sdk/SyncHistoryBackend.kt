package com.bellavia.ring.sdk

import android.util.Log

import com.bellavia.ring.RingHealthApplication

/**
 * 历史同步结束后触发后端全量同步；失败只记录日志。
 */
internal suspend fun RingSDK.syncHistoryBackend() {
	try {
		// Returns silently when the application is not RingHealthApplication.
		val backendContext = context.applicationContext as? RingHealthApplication ?: return
		// onFailure handles a failed Result; the catch below handles thrown exceptions.
		backendContext.healthDataSyncRepository.syncAll().onFailure { e ->
			Log.w("RingSDK", "post-history backend sync failed: ${e.message}")
		}
	} catch (e: Exception) {
		Log.w("RingSDK", "post-history backend sync failed: ${e.message}")
	}
}
