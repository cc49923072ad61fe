/*
 * Renders the body-summary detail panel: a fixed header with the title, an optional status tag and
 * a close button, above a scrollable column of cards. The column shows the current shichen card
 * and its advice, then the summary text, a loading row or an empty message, then a card for each
 * metric that is present. The nested composables are local functions that read the outer
 * parameters directly, so they share its state and need no arguments. Only two callbacks leave
 * this function: onClose from the header button and onClockClick from the shichen card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.BodySummaryResponse
import com.bellavia.ring.data.TcmShichen
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun bodySummaryDetailContent(
    bodySummary: BodySummaryResponse?,
    localShichen: TcmShichen,
    isLoading: Boolean,
    isNetworkError: Boolean,
    onClose: () -> Unit,
    onClockClick: () -> Unit
) {

    // Reads bodySummary itself and falls back to an empty string, though the header adds this chip
    // only when statusTag is non-empty.
    @Composable
    fun StatusTagContent() {
        Text(
            text = bodySummary?.statusTag ?: "",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFFD97706), fontSize = 9.sp, fontWeight = FontWeight.SemiBold
        )
    }

    // Read once here so that the branch choice below and SummaryContent test and show the same
    // value.
    val summaryText = bodySummary?.summaryText

    // Laid out only when summaryText is non-empty, so bodySummary is non-null whenever this runs.
    @Composable
    fun SummaryContent() {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
                Text("白泽解读", color = Color(0xFF1A1A1A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // weight(1f) gives the summary all the row width left between the fixed label and
                // the timestamp, so long text wraps instead of pushing the timestamp out.
                Text(summaryText ?: "", modifier = Modifier.weight(1f).padding(start = 10.dp), color = Color(0xFF333333), fontSize = 12.sp, lineHeight = 19.sp)

                if (bodySummary != null) {
                    // A non-empty generatedAt is parsed as an ISO-8601 instant and shown as HH:mm
                    // in Asia/Shanghai time (UTC+8, no daylight saving). For example, 01:05Z
                    // becomes "09:05". A string that fails to parse gives an empty label rather
                    // than an exception. An empty generatedAt shows localShichen through its
                    // toString instead.
                    val ts = if (bodySummary.generatedAt.isNotEmpty()) {
                        runCatching {
                            val instant = Instant.parse(bodySummary.generatedAt)
                            val local = instant.atZone(ZoneId.of("Asia/Shanghai"))
                            "%02d:%02d".format(local.hour, local.minute)
                        }.getOrDefault("")
                    } else "$localShichen"
                    Text(ts, color = Color(0xFFA3A3A3), fontSize = 10.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(Color(0xFFE7E5E4)), contentAlignment = Alignment.Center) {
                    Text("白", fontSize = 7.sp, fontWeight = FontWeight.Bold, color = Color(0xFFB45309))
                }
                Text("  白泽 · 传统智慧与现代科学结合", color = Color(0xFFB8B8B8), fontSize = 9.sp)
            }
        }
    }

    @Composable
    fun LoadingContent() {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(color = Color(0xFFC2410C), strokeWidth = 1.5.dp, modifier = Modifier.size(14.dp))
            Text("  正在读取健康数据...", color = Color(0xFF9CA3AF), fontSize = 12.sp)
        }
    }

    // Shows the name's first character in a circle, then the name with a suffix, its time range
    // and its meridian chip. take(1) yields an empty badge if the name is empty.
    @Composable
    fun ShichenCardContent() {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFFAF5F0)), contentAlignment = Alignment.Center) {
                Text(localShichen.name.take(1), fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Color(0xFFC2410C))
            }
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${localShichen.name}时", color = Color(0xFF1A1A1A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "  ${localShichen.timeRange}",
                        color = Color(0xFF9CA3AF),
                        fontSize = 10.sp
                    )
                }
                Row(modifier = Modifier.padding(top = 4.dp)) {
                    Surface(shape = CircleShape, color = Color(0xFFF5F5F4), shadowElevation = 0.dp) {
                        Text(localShichen.meridian, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color(0xFFC2410C), fontSize = 9.sp)
                    }
                }
            }
        }
    }

    // The header sits outside the scroll area, so the title and close button stay visible while
    // the cards scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f)) {
                Text("此刻身体小结", color = Color(0xFF2C1810), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                if (bodySummary != null && bodySummary.statusTag.isNotEmpty()) {
                    Surface(color = Color(0xFFC8E4C0), shape = RoundedCornerShape(8.dp), modifier = Modifier.padding(top = 4.dp)) { StatusTagContent() }
                }
            }
            // The clip comes before background and clickable, so both the fill and the touch
            // ripple stay inside the 32dp circle.
            Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFF0EAE3)).clickable { onClose() }, contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(16.dp), tint = Color(0xFF8C7020))
            }
        }
        HorizontalDivider(color = Color(0xFFE8DDD4))

        // weight(1f) sizes the scroll area to the height left under the header and divider.
        // verticalScroll comes before padding, so the padding scrolls with the content.
        // rememberScrollState keeps the offset across recompositions.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // 时辰卡片
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                shadowElevation = 2.dp,
                modifier = Modifier.clickable {
                    // The analytics event is recorded before onClockClick runs, so it is logged
                    // whatever the callback then does.
                    AnalyticsTracker.track("click", "Monitoring", "完整解读时辰")
                    onClockClick()
                }
            ) { ShichenCardContent() }

            // Advice comes from the local shichen, so it shows even when no summary has loaded.
            Text(localShichen.advice, modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F2EC), RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp), color = Color(0xFF4A3728), fontSize = 13.sp)

            // Text takes priority over loading. A summary that is already present stays on screen
            // while isLoading is true. The loading row appears only when there is no text yet. The
            // message is shown only when there is neither text nor loading. Its wording comes from
            // bodySummaryEmptyDetailText, driven by isNetworkError.
            if (!summaryText.isNullOrEmpty()) {
                Surface(shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 2.dp) { SummaryContent() }
            } else if (isLoading) {
                Surface(shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 2.dp) { LoadingContent() }
            } else {
                Text(
                    text = bodySummaryEmptyDetailText(false, isNetworkError),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    color = Color(0xFF8C7020),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            // A null metrics object skips the whole section. Otherwise the seven entries keep this
            // fixed order, and each one gets a card only if its value is non-null. If all seven
            // are null, the column is laid out with no children.
            val metrics = bodySummary?.metrics
            if (metrics != null) {
                val items = listOf(
                    Triple("心率", "💗", metrics.hr),
                    Triple("HRV", "📊", metrics.hrv),
                    Triple("体温", "🌡️", metrics.temp),
                    Triple("压力", "🍃", metrics.stress),
                    Triple("睡眠", "🌙", metrics.sleep),
                    Triple("血氧", "💧", metrics.spo2),
                    Triple("步数", "👟", metrics.steps)
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items.forEach { (label, icon, metric) ->
                        if (metric != null) {
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = Color.White,
                                shadowElevation = 1.dp
                            ) { MetricItemContent(icon, label, metric) }
                        }
                    }
                }
            }
        }
    }
}
