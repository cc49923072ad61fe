/*
 * Wraps three actions of the "tcm-advisor" cloud function: asking a question, fetching phase tips
 * and paging through history. Each method looks up a token first. With no token it returns a 401
 * response without making the call. Otherwise it sends one map holding the action, the token and
 * its arguments, and leaves out optional arguments that are null.
 */
package com.bellavia.ring.data.network

import android.content.Context

class TcmRepository(private val context: Context) {

    /**
     * The token is fetched on every call, not kept in the repository.
     */
    private suspend fun token(): String? = AuthManager.getToken(context)

    /** 发起一轮问答 */
    suspend fun ask(question: String, sessionId: String? = null): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction("tcm-advisor", buildMap {
            put("action", "ask")
            put("token", t)
            put("question", question)
            // With no sessionId the key is left out of the map entirely.
            sessionId?.let { put("sessionId", it) }
        })
    }

    /** 获取当前阶段建议 */
    suspend fun getPhaseTips(customPhase: String? = null): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        return CloudBaseClient.callFunction("tcm-advisor", buildMap {
            put("action", "get_tips")
            put("token", t)
            customPhase?.let { put("customPhase", it) }
        })
    }

    /** 拉取对话历史 */
    suspend fun getHistory(limit: Int = 20, offset: Int = 0): CloudBaseResponse {
        val t = token() ?: return CloudBaseResponse(401, "未登录")
        // limit and offset are always sent, so the next page after the defaults is offset 20.
        return CloudBaseClient.callFunction("tcm-advisor", mapOf(
            "action" to "get_history",
            "token" to t,
            "limit" to limit,
            "offset" to offset,
        ))
    }
}
