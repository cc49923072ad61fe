/*
 * Client for the "vitals-manager" cloud function: it records readings, lists them over an optional
 * date range and fetches stats per type. Like the other repositories, each call needs a token
 * first and returns a 401 response without one. recordBbt and recordCervicalMucus build a
 * one-entry vitals map and pass it to recordVital, so they share its token check and request
 * shape.
 */
package com.bellavia.ring.data.network

import android.content.Context

class VitalsRepository(private val context: Context) {

    private suspend fun token(): String? = AuthManager.getToken(context)

    /** 手动录入生理指标 */
    suspend fun recordVital(vitals: Map<String, Any>, date: String? = null, notes: String = ""): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction("vitals-manager", buildMap {
            put("action", "record_vital")
            put("token", t)
            // The caller's vitals map is put in as one nested value, and notes are always sent,
            // even when empty.
            put("vitals", vitals)
            put("notes", notes)
            date?.let { put("date", it) }
        })
    }

    /** 拉取历史指标 */
    suspend fun getVitals(startDate: String? = null, endDate: String? = null, limit: Int = 30): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        // limit is always included, while each date bound is added only when given.
        return CloudBaseClient.callFunction("vitals-manager", buildMap {
            put("action", "get_vitals")
            put("token", t)
            put("limit", limit)
            startDate?.let { put("startDate", it) }
            endDate?.let { put("endDate", it) }
        })
    }

    /** 获取统计数据 */
    suspend fun getStats(vitalType: String, days: Int = 30): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction("vitals-manager", mapOf(
            "action" to "get_stats",
            "token" to t,
            "vitalType" to vitalType,
            "days" to days,
        ))
    }

    /** 单次 BBT 录入的便捷方法 */
    suspend fun recordBbt(bbt: Float, date: String? = null): CloudBaseResponse {
        // Readings outside 35.0–40.0 inclusive throw IllegalArgumentException before any token
        // lookup or network call. For example, 36.5 passes and 34.9 throws.
        require(bbt in 35.0f..40.0f) { "BBT 超出范围" }
        return recordVital(mapOf("bbt" to bbt), date)
    }

    /** 宫颈粘液录入的便捷方法 */
    suspend fun recordCervicalMucus(type: String, date: String? = null): CloudBaseResponse {
        // The mucus type string is passed on unchecked.
        return recordVital(mapOf("cervical_mucus" to type), date)
    }
}
