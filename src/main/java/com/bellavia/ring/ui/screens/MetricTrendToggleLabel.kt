/*
 * Draws the label of the sleep trend chart-type toggle as a composable function object. The label
 * is an icon plus text naming the chart the user would switch to. It only reads the shared
 * sleepTrendShowLine state and never writes it, so the toggle action itself lives elsewhere.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 睡眠趋势图表类型切换按钮的内容：图标加文字，随当前显示方式变化。 */
internal class MetricTrendToggleLabel(private val sleepTrendShowLine: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    public override operator fun invoke() {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The icon names the other mode. When the line chart is showing (true), the bar icon
            // appears, otherwise the line icon does.
            val icon = if (sleepTrendShowLine.value) Icons.Default.BarChart else Icons.Outlined.ShowChart
            androidx.compose.material3.Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = com.bellavia.ring.ui.theme.tcmTextSecondary)
            Spacer(modifier = Modifier.width(4.dp))
            // The text follows the same inversion, with true giving the block-chart label. Because
            // both read one value in the same composition, the icon and text always agree.
            Text(text = if (sleepTrendShowLine.value) "切换块状图" else "切换线性图", color = com.bellavia.ring.ui.theme.tcmTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}
