/*
 * Shows how far the recovery of ring history data has gone, as one status line above a bar. Both
 * are driven by a read-only State<Float>, which the caller may animate. Once the whole percentage
 * reaches 99, the label switches to a completion message, so the finished text can appear a little
 * before the bar fills.
 */
package com.bellavia.ring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary

/**
 * 指环历史数据恢复进度提示。
 */
class RecoveryProgressContent(
    private val animatedRecoveryProgress: State<Float>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Truncates and clamps as a whole percent: 0.985 gives 98, so the progress text still
            // shows, while 0.995 gives 99 and shows completion.
            val pct = (animatedRecoveryProgress.value * 100f).toInt().coerceIn(0, 100)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The completion text is chosen whenever pct is 99 or 100, and the running
                // percentage is shown for any lower value.
                Text(
                    text = if (pct < 99) "正在恢复历史数据… $pct%" else "历史数据恢复完成",
                    color = TcmTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
            }
            // The bar reads the unclamped animated value through a lambda, so it follows the
            // animation frame by frame.
            LinearProgressIndicator(
                progress = { animatedRecoveryProgress.value },
                color = TcmPrimary,
                trackColor = TcmPrimary.copy(alpha = 0.15f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
        }
    }
}
