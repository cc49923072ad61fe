package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.warningCoral

// Shared composable lambda instances used by the profile screen.
internal object ProfileScreenSharedLambdas {
    /** 已连接指环的「断开」按钮文字 */
    val disconnectRingLabel: @Composable RowScope.() -> Unit = {
        Text("断开", color = warningCoral, fontWeight = FontWeight.Bold)
    }
}
