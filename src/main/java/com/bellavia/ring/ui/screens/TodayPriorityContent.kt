/*
 * Renders today's priority line from the current TCM pattern as one Text: a styled lead-in
 * followed by tcm.value.todayPriority.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

/** 今日首要调护方向 */
@Composable
internal fun TodayPriorityContent(tcm: MutableState<TcmPattern>) {
    Text(
        buildAnnotatedString {
            // Only this prefix gets tcmPrimary and SemiBold; the appended priority falls back to
            // the Text's tcmTextPrimary color and normal weight.
            withStyle(SpanStyle(color = tcmPrimary, fontWeight = FontWeight.SemiBold)) { append("今日调护：") }
            // Reading tcm.value here, during composition, makes this Text recompose when the
            // pattern state is replaced.
            append(tcm.value.todayPriority)
        },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = tcmTextPrimary,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
