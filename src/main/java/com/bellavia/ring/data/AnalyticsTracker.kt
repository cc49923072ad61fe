/*
 * Sends usage events to the backend analytics endpoint in background coroutines. init stores the
 * token and app version and reads the Android ID, and both track methods copy those shared
 * volatile fields into each event, so events built before init carry empty values. Each post runs
 * in its own launched coroutine and any exception is swallowed, so callers never see failures.
 */
package com.bellavia.ring.data

import android.content.Context
import android.provider.Settings
import com.bellavia.ring.data.network.BackendApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 轻量数据上报工具。
 */
object AnalyticsTracker {
    /**
     * SupervisorJob keeps one failed post from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var deviceId: String = ""
    @Volatile private var appVersion: String = ""
    @Volatile internal var token: String? = null

    fun init(context: Context, token: String?, appVersion: String = "") {
        this.token = token
        this.appVersion = appVersion
        // The Android ID is read only once; later init calls update the token and version but keep
        // it.
        if (deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

    fun track(eventType: String, screen: String? = null, action: String? = null, eventData: Map<String, Any?> = emptyMap()) {
        // In the non-empty case platform is added on the right, so it overrides any
        // caller-supplied platform key.
        val trackedData = if (eventData.isEmpty()) {
            mapOf("platform" to "Android")
        } else {
            eventData + mapOf("platform" to "Android")
        }
        val event = mapOf(
            "eventType" to eventType,
            "screen" to screen,
            "action" to action,
            "eventData" to trackedData,
            "deviceId" to deviceId,
            "appVersion" to appVersion,
            "occurredAt" to System.currentTimeMillis()
        )
        scope.launch {
            try {
                BackendApiClient.post("/api/analytics/events", mapOf("events" to listOf(event)), token)
            } catch (_: Exception) {
                // fire-and-forget
            }
        }
    }

    fun trackBatch(events: List<Map<String, Any?>>) {
        if (events.isEmpty()) return
        val timestamp = System.currentTimeMillis()
        // putIfAbsent means caller-set fields win, every event in the batch shares one timestamp,
        // and eventData that is absent or not a map becomes a map holding only platform.
        val normalized = events.map { event ->
            event.toMutableMap().apply {
                putIfAbsent("deviceId", deviceId)
                putIfAbsent("appVersion", appVersion)
                putIfAbsent("occurredAt", timestamp)
                val eventData = (event["eventData"] as? Map<String, Any?>) ?: emptyMap()
                this["eventData"] = eventData.toMutableMap().apply {
                    putIfAbsent("platform", "Android")
                }
            }
        }
        scope.launch {
            try {
                BackendApiClient.post("/api/analytics/events", mapOf("events" to normalized), token)
            } catch (_: Exception) {}
        }
    }
}
