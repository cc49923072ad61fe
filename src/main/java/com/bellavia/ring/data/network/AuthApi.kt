package com.bellavia.ring.data.network

/**
 * 认证相关 API
 */
interface AuthApi {

    /** 微信登录 */
    suspend fun loginByWeChat(code: String): CloudBaseResponse

    /** 发送短信验证码 */
    suspend fun sendSmsCode(
        phone: String,
        type: String = "login"
    ): CloudBaseResponse

    /** 短信验证码登录 */
    suspend fun loginByCode(
        phone: String,
        code: String
    ): CloudBaseResponse

    /** 手机号密码登录 */
    suspend fun loginByPassword(
        phone: String,
        password: String
    ): CloudBaseResponse

    /** 注册 */
    suspend fun register(
        phone: String,
        password: String,
        code: String
    ): CloudBaseResponse

    /** 重置密码 */
    suspend fun resetPassword(
        phone: String,
        code: String,
        newPassword: String
    ): CloudBaseResponse
}
