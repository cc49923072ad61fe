package com.bellavia.ring.data.network

/**
 * 云函数调用：POST JSON 到 BASE_URL/functions/{fnName}，登录 token 由调用方放在 params 里。
 */
object CloudBaseClient {
    suspend fun callFunction(fnName: String, params: Map<String, Any?>): CloudBaseResponse =
        BackendApiClient.post("/functions/$fnName", params)
}
