/*
 * Renders a health-alert card in the caller's column: a header with a shield icon and title, a
 * divider, then one line per alert. On each composition it builds baseline alert rows from
 * connection state, birth year, the latest ring readings, recent daily data, last night's sleep
 * statistics and the low-step streak, then merges them with the rows supplied from sync. Each row
 * is drawn with a bullet and text colour picked by its severity. It also writes a filtered copy of
 * the merged rows to the shared AppState, so other readers see what this card last composed.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.ChangeAlertRow
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingHealthData
import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmHealthAlertRed
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import com.bellavia.ring.ui.theme.warningCoral

/**
 * Takes every input as a plain parameter and reads two values from AppState, so it recomputes the
 * rows on every recomposition rather than caching them.
 */
@Composable
fun ColumnScope.MonitoringAlertsContent(
    syncAbnormalAlertRows: List<ChangeAlertRow>,
    connectionStatus: RingConnectionStatus,
    localProfile: UserProfile,
    ringHealthData: RingHealthData?,
    recentData: List<DailyHealthDataEntity>,
    sleepNightStatsForAlerts: SleepNightStatistics?,
    consecutiveLowStepDays: Int
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF52796F)
            )
            Text(
                text = "健康预警",
                color = Color(0xFF2C1810),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(color = Color(0xFFF0E8DC))
        Column(
            modifier = Modifier
                .padding(16.dp)
        ) {
            // Baseline rows are built from local inputs first, then handed with the sync rows to
            // the evaluator's merge; the order of the result is whatever that merge returns.
            val alertRows = HealthMetricAlertEvaluator.mergeBaselineWithSyncAlerts(
                HealthMetricAlertEvaluator.buildChangeAlertRows(
                    connectionOk = connectionStatus.isConnected,
                    birthYear = localProfile.birthYear,
                    ring = ringHealthData,
                    recentData = recentData,
                    lastNight = sleepNightStatsForAlerts,
                    consecutiveLowStepDays = consecutiveLowStepDays
                ),
                syncAbnormalAlertRows
            )
            // The period line appears only when AppState holds a non-null period; otherwise
            // nothing is added above the rows.
            AppState.syncHealthAlertPeriod?.let { period ->
                Text(
                    text = "统计区间：$period",
                    color = tcmTextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 10.dp)
                )
            }
            // Publish the alert rows without the placeholder lines
            SideEffect {
                // SideEffect runs after each successful composition, so the shared list is written
                // once per applied frame and always matches the rows composed just now, not a
                // discarded attempt.
                AppState.changeAlertRows = alertRows.filterNot { row ->
                    row.line.startsWith("请连接") || row.line.startsWith("暂无")
                }
            }
            // The empty check uses the unfiltered rows, so a list holding only placeholder lines
            // still renders them here even though the shared list is empty.
            if (alertRows.isEmpty()) {
                Text(
                    text = "暂无数据",
                    color = tcmTextSecondary,
                    fontSize = 13.sp
                )
            } else {
                alertRows.forEach { row ->
                    val bullet = when {
                        // Severity is tested before the plain abnormal check, so a row for which
                        // both hold is drawn red rather than coral; a row with neither gets the
                        // accent bullet.
                        row.isSevereAbnormal() -> tcmHealthAlertRed
                        row.isAbnormal() -> warningCoral
                        else -> tcmAccent
                    }
                    // Uses the same precedence as the bullet, but a normal row falls back to the
                    // primary text colour instead of the accent.
                    val lineTextColor = when {
                        row.isSevereAbnormal() -> tcmHealthAlertRed
                        row.isAbnormal() -> warningCoral
                        else -> tcmTextPrimary
                    }
                    // Top alignment keeps the dot beside the first line when a long alert wraps
                    // onto several lines.
                    Row(
                        modifier = Modifier.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 6dp top padding pushes the 6dp dot down so it sits near the middle
                        // of the first 20sp text line rather than at its top edge.
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(bullet)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = row.line,
                            color = lineTextColor,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
    }
}
