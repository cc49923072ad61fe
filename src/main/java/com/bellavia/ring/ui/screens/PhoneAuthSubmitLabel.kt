/*
 * Content for the submit button: a small white spinner while a request is in flight, otherwise a
 * label naming the current login mode.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PhoneAuthSubmitLabel(isLoading: MutableState<Boolean>, loginMode: MutableState<Int>) {
    // phoneAuthSubmit sets this flag before its request and clears it after, so the spinner spans
    // that wait.
    if (isLoading.value) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // Mode 0 shows the code login/register label and every other value the password label,
        // matching how phoneAuthSubmit chooses its endpoint.
        Text(
            if (loginMode.value == 0) "验证码登录 / 注册" else "密码登录",
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
