/*
 * Renders the chat input row: a text field that writes every edit straight into chatInput,
 * followed by a circular send button. The button's clickability, fill colour and inner content are
 * all recomputed from chatInput and chatSending on each recomposition, and this row only reads
 * chatSending. The consult id, token, message list, user id and scope are not used here except to
 * be forwarded unchanged to sendChatMsg on a click.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

import kotlinx.coroutines.CoroutineScope

/**
 * 输入行：输入框 + 发送按钮。
 *
 * 输入框用 [chatInput] 持有；发送按钮在输入非空且未发送中
 * 时可点击并用主色，否则用分隔色且不可点击。点击后调用
 * [sendChatMsg]。
 */
@Composable
internal fun DoctorChatInputRow(
    chatInput: MutableState<String>,
    chatSending: MutableState<Boolean>,
    scope: CoroutineScope,
    chatConsultId: MutableState<String?>,
    token: String,
    chatMessages: MutableState<List<PatientChatMsg>>,
    chatMyUserId: MutableState<String?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the field all width left after the 8dp spacer and 44dp button; with
        // singleLine off and maxLines 4 it grows to four lines before scrolling. Only the border
        // colour differs between focus states.
        OutlinedTextField(
            value = chatInput.value,
            onValueChange = { chatInput.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("输入消息...", fontSize = 14.sp) },
            singleLine = false,
            maxLines = 4,
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = tcmBackground,
                unfocusedContainerColor = tcmBackground,
                focusedBorderColor = tcmPrimary,
                unfocusedBorderColor = tcmDivider
            ),
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = tcmTextPrimary)
        )
        Spacer(Modifier.width(8.dp))
        // The enabled flag and the background repeat the same condition, so editing one without
        // the other lets the button look disabled while clickable, or the reverse; isNotBlank
        // treats whitespace-only input as empty. clip comes before background so the fill is drawn
        // circular.
        IconButton(
            onClick = {
                sendChatMsg(scope, chatConsultId, chatInput, chatSending, token, chatMessages, chatMyUserId)
            },
            enabled = chatInput.value.isNotBlank() && !chatSending.value,
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (chatInput.value.isNotBlank() && !chatSending.value) tcmPrimary else tcmDivider
                )
        ) {
            // While chatSending is true the button is also disabled, so the spinner always sits on
            // the divider-coloured fill.
            if (chatSending.value) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                // "发送" is the icon's content description, the label accessibility services read
                // for the button.
                Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}
