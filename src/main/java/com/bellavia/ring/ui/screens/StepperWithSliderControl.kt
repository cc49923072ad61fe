/*
 * A stateless integer picker: minus and plus buttons sit on either side of the value and its unit,
 * with a slider below that spans min..max. Every input path reports through onChange, clamped to
 * min..max. Nothing is stored here, so the caller must pass the new number back in as value before
 * the text or the thumb will move. min must not exceed max, because coerceIn throws when its lower
 * bound is above its upper bound.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmPrimaryLight
import com.bellavia.ring.ui.theme.TcmTextPrimary
import kotlin.math.roundToInt

/** − 值 + 步进器，下方滑块覆盖 min..max，每档一个整数。 */
@Composable
internal fun StepperWithSliderControl(
    value: Int,
    unit: String,
    min: Int,
    max: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each button is disabled at its own limit, so a press never reports the value it
            // already has. The clamp still matters when the caller passes a value outside the
            // range: with value 12 and max 10, minus reports 10.
            TextButton(onClick = { onChange((value - 1).coerceIn(min, max)) }, enabled = value > min) { Text("−") }
            Text("$value$unit", color = TcmTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { onChange((value + 1).coerceIn(min, max)) }, enabled = value < max) { Text("+") }
        }
        // steps counts only the stops between the two ends, so max - min - 1 gives one stop per
        // integer. For min 0 and max 10, steps is 9 and the thumb snaps to 11 positions, 0 through
        // 10. coerceAtLeast(0) keeps steps valid when max equals min or min + 1.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt().coerceIn(min, max)) },
            valueRange = min.toFloat()..max.toFloat(),
            steps = (max - min - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(
                thumbColor = TcmPrimary,
                activeTrackColor = TcmPrimary,
                inactiveTrackColor = TcmPrimaryLight
            )
        )
    }
}
