/*
 * Shows the fixed small label for the TCM pattern card in tcmSecondary at 11sp; it sets only
 * padding, so any background or border comes from the caller.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmSecondary

/** 证型卡片左上角的标签 */
@Composable
internal fun TcmPatternTagContent() {
    Text(
        "当前主要证型",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = tcmSecondary,
        fontSize = 11.sp
    )
}
