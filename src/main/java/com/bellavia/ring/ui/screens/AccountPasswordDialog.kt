/*
 * Shows a dialog that registers an account or resets a password, chosen by register, using a phone
 * number, a six-digit SMS code and a password. The send-code button calls AuthManager.sendSmsCode,
 * and the confirm button calls AuthManager.register or AuthManager.resetPassword; both report
 * failure through the shared error text under the fields. On success only the phone is handed to
 * onDone, and closing is left to the caller. All field values live in remember state, so they
 * start over whenever the dialog re-enters composition.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.network.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 注册账号 / 重置密码：手机号、短信验证码与新密码一起提交；成功后把手机号交回登录页。
 */
@Composable
internal fun AccountPasswordDialog(
    register: Boolean,
    initialPhone: String,
    onDismiss: () -> Unit,
    onDone: (phone: String) -> Unit
) {
    // Coroutines launched from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // initialPhone is read only on first composition; a later change to the argument does not
    // replace what the user typed.
    var phone by remember { mutableStateOf(initialPhone) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Empty hides the message line; a successful code send clears it, and a failed send or submit
    // overwrites it.
    var error by remember { mutableStateOf("") }
    // Set only around the submit request; it disables both buttons while that request runs.
    var isLoading by remember { mutableStateOf(false) }
    // Nothing here sets this back to false, so after one successful send the button stays disabled
    // and reads 已发送 for the rest of this dialog's life.
    var codeSent by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (register) "注册账号" else "重置密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Non-digits are dropped and input is capped at 11 characters, so pasting
                // 138-0013-8000 leaves 13800138000; both buttons require exactly 11 digits.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { raw -> phone = raw.filter { it.isDigit() }.take(11) },
                    placeholder = { Text("请输入手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The code is filtered the same way and capped at 6 digits, the exact length
                    // the confirm button demands.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { raw -> code = raw.filter { it.isDigit() }.take(6) },
                        placeholder = { Text("请输入验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(
                        enabled = phone.length == 11 && !codeSent && !isLoading,
                        onClick = {
                            scope.launch {
                                val response = AuthManager.sendSmsCode(phone)
                                codeSent = response.isSuccess
                                // A blank server message falls back to a fixed text, so a failed
                                // send always shows something.
                                error = if (response.isSuccess) "" else response.message.ifBlank { "发送失败，请稍后重试" }
                            }
                        }
                    ) { Text(if (codeSent) "已发送" else "获取验证码") }
                }
                // The password is taken as typed; the confirm button only checks that it is not
                // empty.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text(if (register) "请设置密码" else "请输入新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                if (error.isNotEmpty()) {
                    Text(error, color = LoginError, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = phone.length == 11 && code.length == 6 && password.isNotEmpty() && !isLoading,
                onClick = {
                    isLoading = true
                    // onDone shows a Toast, which needs the main thread.
                    scope.launch(Dispatchers.Main) {
                        // The two AuthManager calls take code and password in opposite orders, so
                        // keep each branch's argument order when editing.
                        val response = if (register) {
                            AuthManager.register(phone, password, code)
                        } else {
                            AuthManager.resetPassword(phone, code, password)
                        }
                        // Cleared before branching so the buttons come back on failure; on success
                        // onDone gets the phone as typed, not initialPhone.
                        isLoading = false
                        if (response.isSuccess) onDone(phone)
                        else error = response.message.ifBlank { "提交失败，请重试" }
                    }
                }
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
