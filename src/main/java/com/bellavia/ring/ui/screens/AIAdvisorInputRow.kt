/*
 * Renders the advisor's text input: a pill-bordered row holding a single-line text field and a
 * microphone button. Each keystroke writes the new text into input, so whoever holds that state
 * sees the latest value. The field shows a grey hint only while the value is empty.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AIAdvisorInputRow(input: MutableState<String>, context: Context) {
    Row(
        modifier = Modifier
            .border(1.dp, Stone200, RoundedCornerShape(20.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no end padding, the text area runs right up to the icon button.
        BasicTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.weight(1f).padding(start = 16.dp, end = 0.dp, top = 12.dp, bottom = 12.dp),
            textStyle = TextStyle(color = Slate800, fontSize = 14.sp),
            decorationBox = { inner ->
                if (input.value.isEmpty()) Text("询问中医养生、身体感受分析...", color = Stone300, fontSize = 14.sp)
                inner()
            },
            singleLine = true
        )
        // Tapping the microphone only shows a short toast and leaves input unchanged.
        IconButton(
            onClick = { Toast.makeText(context, "语音输入功能开发中", Toast.LENGTH_SHORT).show() }
        ) {
            Icon(Icons.Filled.Mic, contentDescription = "语音输入", tint = Stone400, modifier = Modifier.size(20.dp))
        }
    }
}
