/*
 * Renders the period-length step as a column of a large day count, a slider bound to the shared
 * periodLength state, range labels and a verdict line. Dragging the slider writes periodLength,
 * and recomposition then updates the number and the verdict together.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmAccent
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmPrimaryLight
import com.bellavia.ring.ui.theme.TcmTextSecondary

internal class PeriodLengthSection(
    private val periodLength: MutableState<Int>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "${periodLength.value}天",
            fontSize = 48.sp,
            fontWeight = FontWeight.Bold,
            color = TcmPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // The range 1–20 with 18 steps gives 20 stops, one per whole day, so toInt in
        // onValueChange lands on the intended integer; changing either bound requires adjusting
        // steps to keep one stop per day.
        Slider(
            value = periodLength.value.toFloat(),
            onValueChange = { periodLength.value = it.toInt() },
            valueRange = 1f..20f,
            steps = 18,
            colors = SliderDefaults.colors(
                thumbColor = TcmPrimary,
                activeTrackColor = TcmPrimary,
                inactiveTrackColor = TcmPrimaryLight,
            ),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("1天", color = TcmTextSecondary, fontSize = 11.sp)
            Text("20天", color = TcmTextSecondary, fontSize = 11.sp)
        }
        // Branches are checked in order, so the second only sees values of 3 or more: 2 reads as
        // short, 5 as normal and 8 as long. The color test uses the same 3..7 range, so only the
        // normal verdict gets the muted green and the other two use TcmAccent.
        Text(
            when {
                periodLength.value < 3 -> "偏短（正常 3–7 天）"
                periodLength.value <= 7 -> "正常范围"
                else -> "偏长（正常 3–7 天）"
            },
            color = if (periodLength.value in 3..7) Color(0xFF7B8B7A) else TcmAccent,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
