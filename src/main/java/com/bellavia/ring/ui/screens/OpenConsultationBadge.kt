/*
 * Supplies a small badge text, padded on each side and colored with the theme's secondary color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmSecondary

/**
 * The padding is 5dp horizontal by 1dp vertical, tighter in both directions than
 * pendingRequestBadge's 6dp by 2dp.
 */
internal val openConsultationBadge: @Composable () -> Unit = {
    Text(
        text = "进行中",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = TcmSecondary,
        fontSize = 10.sp,
    )
}
