/*
 * Provides two labels for a save button row. The class switches its text on a shared saved flag.
 * The function shows a spinner while loading, and otherwise a label naming the date being saved.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

internal class SaveButtonLabel(private val isSaved: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (isSaved.value) "已保存 ✨" else "保存今日手帐",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
internal fun RowScope.SaveButtonLabel(logDate: String, submitState: SubmitState) {
    // Every state other than LOADING shows the date label.
    when (submitState) {
        SubmitState.LOADING -> {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("保存中…", color = Color.White, fontSize = 14.sp)
        }
        else -> {
            // Today is captured once for this composition slot, so a label left on screen past
            // midnight still compares against the earlier day.
            val today = remember { LocalDate.now() }
            val label = if (logDate == today.toString()) "保存今日记录"
            else runCatching {
                val d = LocalDate.parse(logDate); "保存 ${d.monthValue}月${d.dayOfMonth}日 记录"
            }.getOrDefault("保存记录")
            Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
