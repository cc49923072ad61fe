package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val messageAdvisorButtonContent: @Composable RowScope.() -> Unit = {
    // Icon, spacer and text are emitted into the caller's row, so their order here sets the
    // left-to-right layout.
    // contentDescription is null, so screen readers skip the icon and announce only the text
    // beside it.
    Icon(Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("向中医顾问留言", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
