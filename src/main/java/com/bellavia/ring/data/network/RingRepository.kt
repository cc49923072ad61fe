/*
 * Sends ring data requests to cloud functions. Each public method first looks up a token and
 * returns a local 401 response without any network call when there is none. Otherwise it builds a
 * map with an "action" key and the token and passes it to CloudBaseClient.callFunction. Every
 * method targets "ring-sync" except getLatestAnalysis, which targets "tcm-advisor".
 */
package com.bellavia.ring.data.network

import android.content.Context

/**
 * 戒指数据 Repository — 封装 ring-sync 云函数调用
 * 依赖 AuthManager 获取当前 token
 */
class RingRepository(private val context: Context) {

    /**
     * The token is looked up again on every request; this class keeps no copy of it.
     */
    private suspend fun token(): String? = AuthManager.getToken(context)

    suspend fun batchSync(records: List<RingRecord>, deviceId: String? = null): CloudBaseResponse {
        // The token check runs before the empty-list check, so an empty list with no login gives
        // 401, not 400.
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        if (records.isEmpty()) return CloudBaseResponse(400, "records 不能为空")

        // Each record becomes its own map of fields, so the request carries a list of maps in the
        // same order as records.
        val recordsList = records.map { record ->
            buildMap<String, Any?> {
                put("timestamp", record.timestamp)
                put("heartRate", record.heartRate)
                put("spo2", record.spo2)
                put("hrv", record.hrv)
                put("skinTemp", record.skinTemp)
                put("steps", record.steps)
                put("sleepStage", record.sleepStage)
                put("sampleRate", record.sampleRate)
                /**
                 * When rawPpg is null the key is left out entirely rather than sent as a null
                 * value.
                 */
                record.rawPpg?.let { put("rawPpg", it) }
            }
        }

        val data = buildMap<String, Any?> {
            put("action", "batch_sync")
            put("token", t)
            put("records", recordsList)
            // The deviceId key is present only when a value is given.
            if (deviceId != null) put("deviceId", deviceId)
        }
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getRecords(date: String): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        // This uses the same "get_records" action as getRecordsByRange; the two differ only in
        // which keys are sent: date here, startTime, endTime and limit there.
        val data = mapOf("action" to "get_records", "token" to t, "date" to date)
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getRecordsByRange(startTime: String, endTime: String, limit: Int = 100): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        val data = mapOf(
            "action" to "get_records",
            "token" to t,
            "startTime" to startTime,
            "endTime" to endTime,
            "limit" to limit,
        )
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getDailySummary(date: String? = null): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        val data = buildMap<String, Any?> {
            put("action", "get_daily_summary")
            put("token", t)
            // With no date, the key is omitted.
            date?.let { put("date", it) }
        }
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getTrends(days: Int = 7): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        // days is forwarded unchanged, so a value such as 0 or -3 is not checked here.
        val data = mapOf("action" to "get_trends", "token" to t, "days" to days)
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getAnalysisHistory(limit: Int = 10): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        val data = mapOf("action" to "get_analysis", "token" to t, "limit" to limit)
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun requestAnalysis(hoursBack: Int = 6): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        val data = mapOf("action" to "request_analysis", "token" to t, "hoursBack" to hoursBack)
        return CloudBaseClient.callFunction("ring-sync", data)
    }

    suspend fun getLatestAnalysis(): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        val data = mapOf("action" to "get_latest_analysis", "token" to t)
        return CloudBaseClient.callFunction("tcm-advisor", data)
    }
}
