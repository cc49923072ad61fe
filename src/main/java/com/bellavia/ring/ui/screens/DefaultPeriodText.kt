/*
 * Shows a secondary-colored note in a column saying a default estimate will be used, with the
 * estimated day set to 28 days before the injected today value.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextSecondary
import java.time.LocalDate

internal class DefaultPeriodText(
    private val today: LocalDate,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Month and day both come from the same LocalDate shifted by 28 days, so a shift across a
        // month or year boundary stays consistent.
        Text(
            "将使用默认估算值（约 ${today.minusDays(28L).monthValue}月${today.minusDays(28L).dayOfMonth}日）",
            modifier = Modifier.padding(14.dp),
            color = TcmTextSecondary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
    }
}
