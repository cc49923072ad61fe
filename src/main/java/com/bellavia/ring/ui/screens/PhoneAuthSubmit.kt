/*
 * Performs login or registration against the backend and, on success, saves the session and passes
 * token, userId and phone to the caller. It sets loading and clears the old error before the
 * request, then clears loading and reports any failure through errorMsg.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient

/** 提交登录/注册 */
suspend fun phoneAuthSubmit(
    context: android.content.Context,
    onLoginSuccess: (token: String, userId: String, phone: String) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    loginMode: MutableState<Int>,
    phone: MutableState<String>,
    codeInput: MutableState<String>,
    pwdInput: MutableState<String>
) {
    isLoading.value = true
    errorMsg.value = ""

    // Any nonzero mode posts phone and password; only mode 0 posts phone and SMS code.
    val resp = if (loginMode.value != 0) {
        BackendApiClient.post(
            "/api/auth/login/password",
            mapOf(
                "phone" to phone.value,
                "password" to pwdInput.value
            )
        )
    } else {
        BackendApiClient.post(
            "/api/auth/login/code",
            mapOf(
                "phone" to phone.value,
                "code" to codeInput.value
            )
        )
    }

    isLoading.value = false
    // A missing data payload counts as failure even when code is 0, and an empty server message
    // falls back to a generic failure text.
    if (resp.code != 0 || resp.data == null) {
        errorMsg.value = resp.message.ifEmpty { "登录失败，请重试" }
    } else {
        // Non-map data or missing or non-string fields become empty strings instead of throwing,
        // so only the token check below decides success.
        val data = resp.data as? Map<*, *>
        val token = data?.get("token") as? String ?: ""
        val userId = data?.get("userId") as? String ?: ""
        if (token.isNotEmpty()) {
            // The session is stored before the success callback runs.
            AuthManager.saveSession(context, token, userId)
            onLoginSuccess(token, userId, phone.value)
        } else {
            errorMsg.value = "登录失败：token 为空"
        }
    }
}
