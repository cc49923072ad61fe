/*
 * Lays out today's metric cards three per row and builds the text shown under each card.
 * metricReflectionText prefers the body summary's description for a metric and otherwise names the
 * current shichen. hrvReflectionText compares a reading with the mean of valid HRV values. The
 * grid only passes the tapped card's key to onClick, and the caller decides what that opens.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.BodySummaryResponse
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.TCM_SHICHEN_LIST
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 今日指标：每行三张卡片，点击卡片把指标 key 交给 [onClick] */
@Composable
internal fun MetricsThreeColGrid(items: List<MetricItem3Col>, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(3) splits 7 items into rows of 3, 3 and 1, and the spacer loop below pads the
        // last row with 2 blanks; an empty list gives no rows at all.
        items.chunked(3).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each card takes an equal weight, so every row is split into thirds minus the 8dp
                // gaps, and the whole card surface is the tap target.
                rowItems.forEach { item ->
                    Surface(
                        modifier = Modifier.weight(1f).clickable { onClick(item.key) },
                        shape = RoundedCornerShape(12.dp),
                        color = tcmCardBg,
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(item.icon, null, Modifier.size(16.dp), tint = item.iconColor)
                                Spacer(Modifier.width(4.dp))
                                Text(item.label, color = tcmTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Text(item.organ, color = tcmTextSecondary, fontSize = 10.sp)
                            Text(item.value, color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                            // The status line appears only when an evaluation exists; abnormal
                            // results show in red and all others in green.
                            item.healthEval?.let {
                                Text(it.statusLabel, color = if (it.isAbnormal) Color(0xFFD32F2F) else Color(0xFF2E7D32), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // Uses the reflection text when there is no metric or its desc is
                            // null; long text stops at three lines.
                            Text(item.metric?.desc ?: item.reflection, color = tcmTextSecondary, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 3)
                        }
                    }
                }
                // 末行不足三张时补空位，卡片宽度保持一致
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 指标卡片下的中医解读：有身体小结的描述时用描述，否则按当前时辰与指标给出一句说明 */
internal fun metricReflectionText(key: String, shichenIndex: Int, valueText: String, bodySummary: BodySummaryResponse?): String {
    // Only the four keys below map to a body-summary metric; any other key, or a null summary,
    // leaves desc null.
    val m = bodySummary?.metrics
    val desc = when (key) {
        "heartRate" -> m?.hr
        "temperature" -> m?.temp
        "stress" -> m?.stress
        "spo2" -> m?.spo2
        else -> null
    }?.desc
    // An empty description counts as missing, so the shichen-based text is built instead.
    if (!desc.isNullOrEmpty()) return desc
    // "--" is the placeholder for no reading, so the text asks the user to connect the ring and
    // sync instead of interpreting.
    if (valueText == "--") return "连接指环并同步数据后显示"
    val base = when (key) {
        "heartRate" -> "反映心气推动与心神安定"
        "temperature" -> "反映阳气温煦与寒热偏向"
        "stress" -> "反映肝气疏泄与情志状态"
        "spo2" -> "反映肺气宣降与宗气充盈"
        else -> "反映当前身体状态"
    }
    // mod keeps any index in range: with n entries, -1 becomes n-1 and n becomes 0.
    val s = TCM_SHICHEN_LIST[shichenIndex.mod(TCM_SHICHEN_LIST.size)]
    return "${s.name}时${s.meridian}当令，$base"
}

/** HRV 解读：与窗口内有效 HRV 的均值比较 */
internal fun hrvReflectionText(hrv: Int?, rows: List<DailyHealthDataEntity>): String {
    if (hrv == null) return "反映自主神经调节与心神安定"
    val values = rows.mapNotNull { it.hrv }.filter { HealthMetricAlertEvaluator.isValidHrv(it) }
    if (values.isEmpty()) return "反映自主神经调节与心神安定"
    // The mean is truncated, not rounded: readings of 40, 45 and 46 average 43.67, which gives 43.
    val avg = values.average().toInt()
    // A reading equal to the mean takes the first, favourable branch, so with a mean of 43 a
    // reading of 43 is reported as above it.
    return if (hrv >= avg) "高于近期均值 $avg ms，自主神经调节良好" else "低于近期均值 $avg ms，注意休息与放松"
}
