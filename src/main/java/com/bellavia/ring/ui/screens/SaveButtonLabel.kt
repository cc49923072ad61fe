package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Reading isSaved.value here recomposes the label when it flips: confirmation while true, save
 * prompt otherwise.
 */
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
