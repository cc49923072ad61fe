/*
 * Sends cycle records and queries to the cloud function "cycle-manager", one request map per
 * public method, with an "action" string choosing the server-side operation. Each method first
 * fetches a token through AuthManager with the held Context. With no token it returns a local 401
 * response and makes no call; otherwise the token is sent inside the request body.
 */
package com.bellavia.ring.data.network

import android.content.Context

class CycleRepository(private val context: Context) {

    private suspend fun token() = AuthManager.getToken(context)

    suspend fun addCycle(
        startDate: String,
        periodLen: Int? = null,
        symptoms: List<String> = emptyList(),
        mood: String? = null,
        notes: String? = ""
    ): CloudBaseResponse {
        // Null periodLen or mood, and an empty notes string, are still sent as keys in the map.
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction(
            "cycle-manager",
            mapOf(
                "action" to "add_cycle",
                "token" to t,
                "startDate" to startDate,
                "periodLen" to periodLen,
                "symptoms" to symptoms,
                "mood" to mood,
                "notes" to notes
            )
        )
    }

    suspend fun updateCycle(
        cycleId: String,
        endDate: String? = null,
        periodLen: Int? = null,
        symptoms: List<String>? = null,
        mood: String? = null,
        notes: String? = null
    ): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        // Typed Map<String, Any>, so it cannot hold nulls; optional fields are added only when
        // non-null. For example, updateCycle("c1", mood = "calm") sends just action, token,
        // cycleId and mood.
        val body = mutableMapOf<String, Any>(
            "action" to "update_cycle",
            "token" to t,
            "cycleId" to cycleId
        )
        endDate?.let { body["endDate"] = it }
        periodLen?.let { body["periodLen"] = it }
        symptoms?.let { body["symptoms"] = it }
        mood?.let { body["mood"] = it }
        notes?.let { body["notes"] = it }
        return CloudBaseClient.callFunction("cycle-manager", body)
    }

    /**
     * Paging values are sent unchecked; with the defaults the request asks for 12 entries starting
     * at offset 0.
     */
    suspend fun listCycles(limit: Int = 12, offset: Int = 0): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction(
            "cycle-manager",
            mapOf("action" to "list_cycles", "token" to t, "limit" to limit, "offset" to offset)
        )
    }

    suspend fun deleteCycle(cycleId: String): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction(
            "cycle-manager",
            mapOf("action" to "delete_cycle", "token" to t, "cycleId" to cycleId)
        )
    }

    suspend fun predictNext(): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction(
            "cycle-manager",
            mapOf("action" to "predict_next", "token" to t)
        )
    }

    /**
     * Year and month go to the server as given, with no range check here.
     */
    suspend fun getCalendar(year: Int, month: Int): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction(
            "cycle-manager",
            mapOf(
                "action" to "get_calendar",
                "token" to t,
                "year" to year,
                "month" to month
            )
        )
    }
}
