package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.zhijiAccent

internal val viewReplyHistoryButtonContent: @Composable RowScope.() -> Unit = {
    // Icon and text both use zhijiAccent so the pair reads as one accent-colored action. The 6.dp
    // spacer separates them within the caller's row.
    // A null contentDescription leaves the visible label as the only spoken text.
    Icon(
      Icons.Outlined.History,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = zhijiAccent,
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      "查看历史回复",
      color = zhijiAccent,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
}
