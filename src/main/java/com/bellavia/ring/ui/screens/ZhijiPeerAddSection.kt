/*
 * Shows the phone entry form for a follow request; it holds no state and reports edits and taps
 * through onPhoneChange and onSend.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextPrimary
import com.bellavia.ring.ui.theme.ZhijiTextSecondary

/** 输入对方手机号发送关注请求；sendResult 为 (是否成功, 错误信息) */
@Composable
internal fun ZhijiPeerAddSection(phone: String, isSending: Boolean, sendResult: Pair<Boolean, String>?, onPhoneChange: (String) -> Unit, onSend: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = phone, onValueChange = onPhoneChange, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("对方手机号") })
        // Sending is allowed only when the text is exactly 11 characters long and no request is
        // running; digits are not required.
        Button(onClick = onSend, enabled = phone.length == 11 && !isSending, modifier = Modifier.fillMaxWidth()) {
            Text(if (isSending) "发送中…" else "发送关注请求")
        }
        // null shows nothing; success shows a fixed message, and failure shows the returned text.
        sendResult?.let { (ok, msg) ->
            Text(if (ok) "请求已发送，等待对方同意" else msg, color = if (ok) ZhijiAccent else ZhijiTextSecondary, fontSize = 13.sp)
        }
    }
}
