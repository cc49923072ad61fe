/*
 * Implements AuthApi with local checks only and never calls a server. Each method returns a
 * CloudBaseResponse whose code is 0 on success, or a nonzero code with a Chinese message on
 * failure. Successful logins return a data map with token, userId, phone and nickname. No state is
 * kept between calls, so registering, sending a code or resetting a password changes nothing for
 * later logins.
 */
package com.bellavia.ring.data.network

/**
 * 模拟认证 API
 *
 * - 手机号验证码注册/登录：固定验证码 123456
 * - 手机号密码登录：任意 11 位手机号 + 任意密码
 * - 微信登录：模拟成功
 */
class MockAuthApi : AuthApi {

    /**
     * The token and userId are built from the phone string. For example, "13800000000" gives
     * "mock_token_13800000000" and "mock_13800000000".
     */
    override suspend fun loginByPassword(phone: String, password: String): CloudBaseResponse {
        if (phone.length != 11) {
            return CloudBaseResponse(code = 3001, message = "手机号格式不正确")
        }
        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf(
                "token" to "mock_token_$phone",
                "userId" to "mock_$phone",
                "phone" to phone,
                "nickname" to "测试用户"
            )
        )
    }

    /**
     * The phone check runs first. A wrong-length phone with the right code therefore returns 3001,
     * not 2001.
     */
    override suspend fun loginByCode(phone: String, code: String): CloudBaseResponse {
        if (phone.length != 11) {
            return CloudBaseResponse(code = 3001, message = "手机号格式不正确")
        }
        if (code != "123456") {
            return CloudBaseResponse(code = 2001, message = "验证码错误或已过期")
        }
        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf(
                "token" to "mock_token_$phone",
                "userId" to "mock_$phone",
                "phone" to phone,
                "nickname" to "测试用户"
            )
        )
    }

    /**
     * The type argument is ignored, and no code is generated or stored.
     */
    override suspend fun sendSmsCode(phone: String, type: String): CloudBaseResponse {
        if (phone.length != 11) {
            return CloudBaseResponse(code = 3001, message = "手机号格式不正确")
        }
        return CloudBaseResponse(code = 0, message = "验证码已发送")
    }

    /**
     * Neither phone nor newPassword is checked. A bad code returns 4001, while the same message in
     * loginByCode and register uses 2001.
     */
    override suspend fun resetPassword(phone: String, code: String, newPassword: String): CloudBaseResponse {
        if (code != "123456") {
            return CloudBaseResponse(code = 4001, message = "验证码错误或已过期")
        }
        return CloudBaseResponse(code = 0, message = "重置密码成功")
    }

    /**
     * A code of only whitespace counts as blank. Every other code returns the same fixed token and
     * userId, and an empty phone.
     */
    override suspend fun loginByWeChat(code: String): CloudBaseResponse {
        if (code.isBlank()) {
            return CloudBaseResponse(code = 5001, message = "微信授权失败")
        }
        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf(
                "token" to "mock_wechat_token",
                "userId" to "wx_mock",
                "phone" to "",
                "nickname" to "微信用户"
            )
        )
    }

    /**
     * Success carries no data map, so no token comes back from registering.
     */
    override suspend fun register(phone: String, password: String, code: String): CloudBaseResponse {
        if (phone.length != 11) {
            return CloudBaseResponse(code = 3001, message = "手机号格式不正确")
        }
        if (code != "123456") {
            return CloudBaseResponse(code = 2001, message = "验证码错误或已过期")
        }
        return CloudBaseResponse(
            code = 0,
            message = "注册成功"
        )
    }
}
