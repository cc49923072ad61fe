/*
 * After a history sync, asks the application's repository to sync all health data and, on success,
 * stamps RingState.lastDbWrite. It returns silently when the application context is not
 * RingHealthApplication.
 */
package com.bellavia.ring.sdk

import android.util.Log

import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.RingState

/**
 * 历史同步结束后触发后端全量同步；失败只记录日志。
 */
internal suspend fun RingSDK.syncHistoryBackend() {
	try {
		val backendContext = context.applicationContext as? RingHealthApplication ?: return
		// 上传成功后标记写库时间，依赖后端数据的卡片（身体小结）随之重读。
		// onFailure handles a failed Result; the catch below handles thrown exceptions.
		backendContext.healthDataSyncRepository.syncAll().onSuccess {
			RingState.lastDbWrite.value = System.currentTimeMillis()
		}.onFailure { e ->
			Log.w("RingSDK", "post-history backend sync failed: ${e.message}")
		}
	} catch (e: Exception) {
		Log.w("RingSDK", "post-history backend sync failed: ${e.message}")
	}
}
