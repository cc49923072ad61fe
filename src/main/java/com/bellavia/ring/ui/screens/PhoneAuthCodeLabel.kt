/*
 * Shows the send-code button label from the shared countdown counter.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PhoneAuthCodeLabel(codeCd: MutableState<Int>) {
    // A counter of 42 shows "42s"; zero or a negative value shows the request-code prompt instead.
    Text(
        if (codeCd.value > 0) "${codeCd.value}s" else "获取验证码",
        fontSize = 12.sp
    )
}
