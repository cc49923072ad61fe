/*
 * Requests a login SMS code for the current phone number and drives the resend countdown that the
 * code label reads.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.network.BackendApiClient

/** 发送短信验证码 */
suspend fun phoneAuthSendCode(
    codeCd: MutableState<Int>,
    phone: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // Set before awaiting the request, so the label switches to "60s" at once.
    codeCd.value = 60
    val resp = BackendApiClient.post(
        "/api/auth/sms/send",
        mapOf(
            "phone" to phone.value,
            "type" to "login"
        )
    )
    // 发送失败时显示错误并重置倒计时
    if (resp.code != 0) {
        errorMsg.value = resp.message
        codeCd.value = 0
    }
}
