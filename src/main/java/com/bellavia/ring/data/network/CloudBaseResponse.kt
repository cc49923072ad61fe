package com.bellavia.ring.data.network

/**
 * 后端统一响应：code == 0 为成功，data 为 Gson 解析出的任意 JSON 值。
 */
data class CloudBaseResponse(
    val code: Int = -1,
    val message: String = "",
    val data: Any? = null
) {
    val isSuccess: Boolean
        @JvmName("getIsSuccess") get() = code == 0

    fun isSuccess(): Boolean = code == 0

    /** 401 与 mock 接口的 7001 都表示未登录或 token 无效 */
    fun isAuthError(): Boolean = code == 401 || code == 7001
}
