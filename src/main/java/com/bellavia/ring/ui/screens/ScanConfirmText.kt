/*
 * Renders the scan dialog's message, which states how often a measurement is allowed and then asks
 * whether to start scanning.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

internal class ScanConfirmText(private val correctActionStatus: MutableState<String>) {

    @Composable
    operator fun invoke() {
        // 状态为 "submitted" 时间隔24小时，否则12小时
        val expectedHours = if (correctActionStatus.value == "submitted") 24 else 12

        // Because correctActionStatus is read in this composable body, the interval shown follows
        // that state when it recomposes. Only the hour number in the message changes.
        Text(
            "为保证测量精度，每${expectedHours}小时只能测量一次。\n\n确认现在开始扫描？",
            color = tcmTextSecondary, fontSize = 14.sp, lineHeight = 20.sp
        )
    }
}
