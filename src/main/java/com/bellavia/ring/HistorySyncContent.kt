/*
 * Shows a progress card while ring history data is pulled: a header row with a status label and a
 * whole-number percentage, a hint to keep Bluetooth connected, and a bar. The percentage and the
 * bar both read the one MutableState<Float> passed in, so whoever holds that state drives the
 * display by writing a fraction. Reading the state inside Content lets Compose redraw the card
 * when the value changes.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * 指环历史数据拉取进度提示。
 */
class HistorySyncContent(
    private val historySyncProgress: MutableState<Float>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Turns the fraction into a whole percent: 0.456 becomes 45.6, and toInt truncates it
            // to 45, so the text never rounds up. Values below 0 or above 1 are clamped to 0% and
            // 100%.
            val pct = (historySyncProgress.value * 100f).toInt().coerceIn(0, 100)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the leftover width, which keeps the percentage
                // pinned to the right end of the row.
                Text(
                    text = "正在同步指环历史数据…",
                    color = TcmTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "$pct%",
                    color = TcmPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
            Text(
                text = "请保持蓝牙连接，同步完成前请勿断开指环",
                color = TcmTextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
            // The bar gets the raw state value through a lambda, not the clamped pct, so the bar
            // and the text can differ slightly.
            LinearProgressIndicator(
                progress = { historySyncProgress.value },
                color = TcmPrimary,
                trackColor = TcmPrimary.copy(alpha = 0.15f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            )
        }
    }
}
