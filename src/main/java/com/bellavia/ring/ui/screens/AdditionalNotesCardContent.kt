/*
 * Shows a labelled multi-line notes field bound to a caller-owned MutableState, with a live
 * character counter under it. It has a ColumnScope receiver, so it is called from column content,
 * such as the QuestionCard lambda that supplies the surrounding card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
internal fun ColumnScope.AdditionalNotesCardContent(additionalNotes: MutableState<String>) {
    Text("补充说明", color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(8.dp))
    // Nothing is truncated: an edit that would pass the limit is dropped whole, so 290 characters
    // plus a 20-character paste stays at 290.
    OutlinedTextField(
        value = additionalNotes.value,
        // Input beyond 300 characters is rejected
        onValueChange = { if (it.length <= 300) additionalNotes.value = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp),
        placeholder = { Text("请填写您的其他体质信息和擅于调理的方向", color = tcmTextSecondary, fontSize = 12.sp) },
        minLines = 4
    )
    Spacer(Modifier.height(4.dp))
    // The counter reads the same state, so it recomposes after each accepted edit. fillMaxWidth
    // followed by wrapContentWidth(End) pushes it to the right edge.
    Text("${additionalNotes.value.length}/300", modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.End), color = tcmTextSecondary, fontSize = 11.sp)
}
