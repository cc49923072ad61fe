/*
 * Holds the close icon and the save-button label as composable lambdas in object fields, so each
 * is created once and every caller receives the same instance instead of a new lambda per
 * recomposition.
 */
package com.bellavia.ring.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.inkColor

/**
 * QuickRecordSheet Composable lambda 单例缓存
 */
object QuickRecordSheetLambdas {
    internal val closeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭",
            tint = inkColor.copy(alpha = 0.25f)
        )
    }

    /**
     * The RowScope receiver lets this be passed straight into a slot that takes RowScope content;
     * its colour is fixed white and does not follow the theme.
     */
    internal val saveRecordLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "保存记录",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
