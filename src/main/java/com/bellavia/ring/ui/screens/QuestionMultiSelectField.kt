package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary

/** 多选题：每次点击把该选项交给 onToggle，由调用方决定选中集合。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuestionMultiSelectField(
    label: String,
    question: String,
    options: List<String>,
    selectedValues: Set<String>,
    onToggle: (String) -> Unit
) {
    Column {
        if (label.isNotBlank()) Text(label, color = TcmTextSecondary, fontSize = 11.sp)
        Text(question, color = TcmTextPrimary, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option in selectedValues,
                    onClick = { onToggle(option) },
                    label = { Text(option, fontSize = 12.sp) }
                )
            }
        }
    }
}
