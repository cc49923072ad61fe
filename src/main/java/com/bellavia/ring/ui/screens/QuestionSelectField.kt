package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary

/** 单选下拉题：空字符串选项表示未选择。 */
@Composable
internal fun QuestionSelectField(
    label: String,
    question: String,
    options: List<String>,
    value: String,
    onValueChange: (String) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    Column {
        if (label.isNotBlank()) Text(label, color = TcmTextSecondary, fontSize = 11.sp)
        Text(question, color = TcmTextPrimary, fontSize = 13.sp)
        Box {
            Text(
                value.ifEmpty { "请选择" },
                color = if (value.isEmpty()) TcmTextSecondary else TcmPrimary,
                fontSize = 13.sp,
                modifier = Modifier.clickable { expanded.value = true }.padding(vertical = 6.dp)
            )
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.ifEmpty { "请选择" }) },
                        onClick = {
                            onValueChange(option)
                            expanded.value = false
                        }
                    )
                }
            }
        }
    }
}
