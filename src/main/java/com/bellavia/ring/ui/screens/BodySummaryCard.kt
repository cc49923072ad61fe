/*
 * Renders the body-summary card. It shows a title row with an optional status tag, then the
 * summary text or a fallback chosen from login, loading and error state. Below that come the
 * current shichen line when known and two pill buttons that open the summary detail and the
 * shichen clock detail. bodySummaryEmptyDetailText supplies the fallback text, and
 * MetricItemContent draws one metric row for the detail view. Neither composable keeps state;
 * every flag comes from the caller.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.BodySummaryResponse
import com.bellavia.ring.data.TcmShichen
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 此刻身体小结卡片：状态标签、小结文字（或读取中/空状态）、当前时辰与两个入口 */
@Composable
internal fun BodySummaryCard(
    bodySummary: BodySummaryResponse?,
    shichen: TcmShichen?,
    token: String?,
    bodySummaryLoading: Boolean,
    bodySummaryNetworkError: Boolean,
    onShowBodySummaryDetail: () -> Unit,
    onShowTcmClockDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = tcmCardBg) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("此刻身体小结", color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The tag appears only with a non-empty statusTag, on a fixed light green
                // background.
                if (bodySummary != null && bodySummary.statusTag.isNotEmpty()) {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFC8E4C0)) { BodySummaryStatusTag(bodySummary)() }
                }
            }
            // Text is picked in order: non-empty summaryText, then a login prompt when token is
            // null, then the loading, error or empty message. For example, a logged-in user with
            // loading true and no summary sees 正在读取健康数据...
            val text = bodySummary?.summaryText?.takeIf { it.isNotEmpty() }
                ?: if (token == null) "登录后显示身体小结" else bodySummaryEmptyDetailText(bodySummaryLoading, bodySummaryNetworkError)
            Text(text, color = tcmTextPrimary, fontSize = 13.sp, lineHeight = 19.sp)
            // The whole shichen row is skipped when shichen is null.
            if (shichen != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(shape = RoundedCornerShape(10.dp), color = tcmPrimary, content = bodySummaryShichenBadge)
                    Text("${shichen.name}时 · ${shichen.meridian}当令 · ${shichen.advice}", color = tcmTextSecondary, fontSize = 12.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(
                    modifier = Modifier.clickable {
                        // Only this button is tracked; the clock button calls its callback without
                        // analytics.
                        AnalyticsTracker.track("click", "Monitoring", "查看身体小结完整解读")
                        onShowBodySummaryDetail()
                    },
                    shape = RoundedCornerShape(16.dp),
                    color = tcmPrimary,
                    content = bodySummaryFullReadingLabel,
                )
                Surface(
                    modifier = Modifier.clickable { onShowTcmClockDetail() },
                    shape = RoundedCornerShape(16.dp),
                    color = tcmPrimaryLight,
                    content = shichenClockLabel,
                )
            }
        }
    }
}

/** 身体小结无文字时的提示 */
internal fun bodySummaryEmptyDetailText(isLoading: Boolean, isNetworkError: Boolean): String = when {
    // Loading is checked first, so with both flags true the loading message wins.
    isLoading -> "正在读取健康数据..."
    isNetworkError -> "网络异常，暂时无法获取身体小结，请稍后重试"
    else -> "暂无身体小结，连接指环并同步数据后显示"
}

/** 身体小结详情里的一项指标：图标、名称、状态、数值与基线、说明 */
@Composable
internal fun MetricItemContent(icon: String, label: String, metric: com.bellavia.ring.data.BodySummaryMetric) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$icon $label", color = Color(0xFF1A1A1A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(metric.state, color = Color(0xFFC2410C), fontSize = 12.sp)
        }
        // value and baseline are each printed to one decimal only when present. For example, value
        // 36.46 with no baseline gives just 当前 36.5, and with both null the line is dropped.
        val nums = listOfNotNull(
            metric.value?.let { "当前 ${"%.1f".format(it)}" },
            metric.baseline?.let { "基线 ${"%.1f".format(it)}" },
        )
        if (nums.isNotEmpty()) Text(nums.joinToString(" · "), color = Color(0xFF9CA3AF), fontSize = 11.sp)
        // A null desc adds no text and no gap.
        metric.desc?.let { Text(it, color = Color(0xFF4A3728), fontSize = 12.sp, lineHeight = 18.sp) }
    }
}
