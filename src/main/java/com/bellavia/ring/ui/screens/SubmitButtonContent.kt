/*
 * Fills a button row with a small white spinner while a submission runs, and otherwise with the
 * submit label.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SubmitButtonContent(
    isSubmitting: MutableState<Boolean>
) {
    // Reading isSubmitting.value here makes this content recompose whenever the flag changes, so
    // the spinner and the label swap without any other trigger.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("提交给健康顾问", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
