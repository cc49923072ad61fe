/*
 * Shows the cooldown message held in caller-owned state, in secondary colour at 14 sp, and
 * recomposes whenever the caller writes a new string.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
internal fun CooldownMessageText(
    cooldownMessage: MutableState<String>,
) {
    Text(
        text = cooldownMessage.value,
        color = tcmTextSecondary,
        fontSize = 14.sp,
    )
}
