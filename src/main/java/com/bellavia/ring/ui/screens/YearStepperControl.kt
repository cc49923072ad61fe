/*
 * Offers a year picker with decrement and increment buttons around the current year; it keeps no
 * state and only reports new values through onChange.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextPrimary

/** 年份步进器：− 年 +，限定在 min..max。 */
@Composable
internal fun YearStepperControl(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each button is disabled at its bound, and the new value is also clamped: with value =
        // max + 2, + is off and − sends max.
        TextButton(onClick = { onChange((value - 1).coerceIn(min, max)) }, enabled = value > min) { Text("−") }
        Text("${value}年", color = TcmTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = { onChange((value + 1).coerceIn(min, max)) }, enabled = value < max) { Text("+") }
    }
}
