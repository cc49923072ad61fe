package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Decoration box: shows a faded hint while the field is empty, then the inner text field.
private class SmsCodeRowPlaceholder(private val code: String) {
  @Composable
  operator fun invoke(inner: @Composable () -> Unit) {
    // Only exactly empty text shows the hint; a space hides it.
    if (code.isEmpty()) {
      Text("请输入验证码", color = LoginMuted.copy(alpha = 0.5f), fontSize = 15.sp)
    }
    // Always called, so the field still renders beside the hint.
    inner()
  }
}
