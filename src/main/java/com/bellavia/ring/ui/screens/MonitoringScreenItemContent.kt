/*
 * Renders the monitoring screen's today-steps card from state holders passed in by the caller. It
 * takes the larger of the stored count and a live ring reading and derives distance and calories
 * from that value through the SDK. It also shows seven-day aggregates computed from the recent
 * records. An abnormal badge appears when the low-step evaluator flags the streak or when the
 * synced alert rows include the "step" key. A click records an analytics event and sets the shared
 * trend metric to "step".
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lm.sdk.mode.DistanceCaloriesBean
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.MetricOverviewEval
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingHealthData
import com.bellavia.ring.sdk.RingSDK
import com.bellavia.ring.ui.theme.TcmCardBg

import java.time.LocalDate

/** Today's step card item in the monitoring LazyColumn; opens the 7-day step trend on click. */
internal class MonitoringScreenItemContent(
    private val ringSDK: RingSDK?,
    private val connectionStatus: MutableState<RingConnectionStatus>,
    private val ringHealthData: MutableState<RingHealthData?>,
    private val recentData: MutableState<List<DailyHealthDataEntity>>,
    private val consecutiveLowStepDays: MutableIntState,
    private val trendMetric: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val lastDbWrite = RingState.lastDbWrite
        // Starts as null, so the card shows "--" until the first load finishes or a live reading
        // arrives.
        var dbTodaySteps by remember { mutableStateOf<Int?>(null) }
        // Because the date string is an effect key, a recomposition after midnight re-runs the
        // load for the new day.
        val today = LocalDate.now().toString()

        // Reload today's stored steps whenever the DB, connection or live reading changes
        LaunchedEffect(
            lastDbWrite.value,
            connectionStatus.value.isConnected,
            ringHealthData.value?.stepCount,
            ringHealthData.value?.timestamp,
            today,
        ) {
            dbTodaySteps = ringSDK.loadTodaySteps()
        }

        val todayBoundaryMs = DailyHealthDataEntity.dayBoundaryMs(System.currentTimeMillis())
        // Live ring steps only count if positive and from today
        val liveSteps: Int? = if (connectionStatus.value.isConnected) {
            val data = ringHealthData.value
            val steps = data?.stepCount?.takeIf { it > 0 }
            val isToday = data != null && DailyHealthDataEntity.dayBoundaryMs(data.timestamp) == todayBoundaryMs
            if (steps != null && isToday) steps else null
        } else {
            null
        }
        // Whichever source is higher wins. Stored 4200 with live 4350 gives 4350. If both are null
        // the result is null and the text falls back to "--".
        val todaySteps = listOfNotNull(dbTodaySteps, liveSteps).maxOrNull()
        // Uses grouping separators in the default locale, so 12345 becomes "12,345".
        val todayStepsText = if (todaySteps != null) "%,d".format(todaySteps) else "--"

        // The SDK calculation runs again only when the step count or the SDK instance changes. A
        // zero, null or missing SDK yields null, and both distance and calories then show "--".
        val distanceCalories: DistanceCaloriesBean? = remember(todaySteps, ringSDK) {
            if (todaySteps != null && todaySteps > 0 && ringSDK != null) {
                ringSDK.calculateDistanceCalories(todaySteps)
            } else {
                null
            }
        }
        val distanceText = distanceCalories?.let { formatSdkStepDistanceM(it.distance) } ?: "--"
        // Calories are rounded to whole numbers, so 231.6 prints as "232 千卡".
        val kcalText = if (distanceCalories != null) "%.0f 千卡".format(distanceCalories.kcal) else "--"

        val recentList = recentData.value
        // The three values can each be null and are shown as "--" below. They are cached until the
        // recent list changes.
        val (avgSteps, maxSteps, activeDays) = remember(recentList) {
            sevenDayStepAggregates(recentData.value)
        }

        val eval: MetricOverviewEval =
            HealthMetricAlertEvaluator.evalStepActivity(consecutiveLowStepDays.intValue)
        // Two independent sources can raise the badge: the consecutive-low-day evaluation, or a
        // "step" key among the overview keys derived from the synced alert rows.
        val stepAbnormal = eval.isAbnormal ||
            HealthMetricAlertEvaluator.syncAbnormalOverviewKeys(AppState.syncAbnormalAlertRows)
                .contains("step")

        // The lambda is rebuilt only when the displayed text changes, so the tracked "today" value
        // always matches what the card shows.
        val onClick = remember(todayStepsText) {
            {
                AnalyticsTracker.track(
                    "click",
                    "Monitoring",
                    "今日步数-近7天趋势",
                    mapOf("today" to todayStepsText),
                )
                // Writing "step" into the shared holder is what switches the screen to the
                // seven-day step trend.
                trendMetric.value = "step"
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = TcmCardBg,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("今日步数", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (stepAbnormal) {
                        Text("异常", fontSize = 11.sp, color = Color(0xFFD32F2F), fontWeight = FontWeight.Black)
                    }
                }
                Text(todayStepsText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(distanceText, fontSize = 12.sp)
                    Text(kcalText, fontSize = 12.sp)
                }
                // The average is printed with no decimals, while the maximum and the active-day
                // count print as they are.
                Text(
                    "近7天日均 ${avgSteps?.let { "%.0f".format(it) } ?: "--"}" +
                        " · 最高 ${maxSteps ?: "--"} · 活跃 ${activeDays ?: "--"} 天",
                    fontSize = 12.sp,
                )
            }
        }
    }
}
