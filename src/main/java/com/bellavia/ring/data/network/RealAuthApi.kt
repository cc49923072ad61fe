/*
 * Maps each authentication action to one POST through BackendApiClient.post. The caller's strings
 * go into the params map unchanged, and the CloudBaseResponse comes back as is. None of these
 * calls passes a token argument. No input is checked here, so blank phone numbers, passwords or
 * codes are forwarded to the backend as they are. Any login result has to be read from the
 * returned response by the caller.
 */
package com.bellavia.ring.data.network

/**
 * 认证 API 真实实现
 *
 * 【接口路径】
 * - 密码登录: /api/auth/login/password
 * - 验证码登录: /api/auth/login/code
 * - 发送短信验证码: /api/auth/sms/send
 * - 重置密码: /api/auth/password/reset
 * - 微信登录: /api/auth/login/wechat
 * - 注册: /api/auth/register
 *
 * 通过 BackendApiClient 发送请求。
 */
class RealAuthApi : AuthApi {

    override suspend fun loginByPassword(phone: String, password: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/login/password",
            params = mapOf("phone" to phone, "password" to password)
        )
    }

    override suspend fun loginByCode(phone: String, code: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/login/code",
            params = mapOf("phone" to phone, "code" to code)
        )
    }

    override suspend fun sendSmsCode(phone: String, type: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/sms/send",
            params = mapOf("phone" to phone, "type" to type)
        )
    }

    /**
     * The new password is sent under the key "newPassword", while login and register send their
     * password under "password".
     */
    override suspend fun resetPassword(phone: String, code: String, newPassword: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/password/reset",
            params = mapOf("phone" to phone, "code" to code, "newPassword" to newPassword)
        )
    }

    /**
     * Only the code from the WeChat sign-in is sent, with no phone number.
     */
    override suspend fun loginByWeChat(code: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/login/wechat",
            params = mapOf("code" to code)
        )
    }

    override suspend fun register(phone: String, password: String, code: String): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/auth/register",
            params = mapOf("phone" to phone, "password" to password, "code" to code)
        )
    }
}
