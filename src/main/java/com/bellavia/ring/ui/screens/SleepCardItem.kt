/*
 * Renders the last-night sleep card as a lazy-list item. It combines the night's statistics and
 * morning-window metadata from shared state with a sleep summary fetched from the backend. An
 * effect recomputes local shichen coverage, posts the night's figures when a token exists, and
 * merges the parsed response with that coverage. Without a token, or after a failed or empty
 * response, it falls back to a summary built from the local coverage alone. Display strings are
 * rebuilt on each composition, and tapping the card records an analytics event and sets the shared
 * trend metric to "sleep".
 */
package com.bellavia.ring.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.SleepSummaryResponse
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepMorningWindowMeta
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.data.local.formatSleepDurationMs
import com.bellavia.ring.data.local.formatSleepLocalHm
import com.bellavia.ring.data.local.formatSleepMinutesShort
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmCardBg

/**
 * The card only reads the states passed in, except trendMetric, which the click handler writes.
 */
internal class SleepCardItem(
    private val token: String?,
    private val sleepNightStatsForAlerts: MutableState<SleepNightStatistics?>,
    private val sleepMorningMetaState: MutableState<SleepMorningWindowMeta?>,
    private val recentData: MutableState<List<DailyHealthDataEntity>>,
    private val context: Context,
    private val trendMetric: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val sleepNightS = sleepNightStatsForAlerts.value
        val sleepMeta = sleepMorningMetaState.value
        var sleepSummary by remember { mutableStateOf<SleepSummaryResponse?>(null) }
        // DB 写入后重新拉取云端睡眠摘要
        val sleepLastDbWriteMs by RingState.lastDbWrite
        // Any key change restarts the effect and cancels a request still in flight, so a new ring
        // DB write (lastDbWrite) triggers a fresh fetch.
        LaunchedEffect(sleepNightS, sleepMeta, token, recentData.value, sleepLastDbWriteMs) {
            // Missing or non-positive sleep clears the summary and skips both the coverage
            // calculation and the network call.
            if (sleepNightS == null || sleepNightS.actualSleepMs <= 0L) {
                sleepSummary = null
                return@LaunchedEffect
            }
            // 用 recent_data 计算本地时辰覆盖
            val recentDataForShichen = recentData.value
            val localShichenForApi = resolveSleepShichenCoverage(
                context,
                recentDataForShichen,
                sleepMeta
            )
            if (token != null) {
                // Hours are fractional, so 27_000_000 ms is sent as 7.5.
                val body = mutableMapOf<String, Any?>(
                    "sleepHours" to (sleepNightS.actualSleepMs / 3_600_000.0),
                )
                // Optional fields are added only when the metadata has them, so the backend may
                // receive a body without onset, wake or transition keys.
                sleepMeta?.sleepOnsetMs?.let { body["sleepOnsetLocalHour"] = msToLocalDecimalHour(it) }
                sleepMeta?.wakeUpMs?.let { body["wakeUpLocalHour"] = msToLocalDecimalHour(it) }
                sleepMeta?.wakeTransitionsAfterSleep?.let { body["wakeTransitions"] = it }
                // Stage durations go out as whole seconds by integer division, so 5_400_999 ms
                // becomes 5400.
                body["deepSec"] = sleepNightS.deepMs / 1000L
                body["totalSec"] = sleepNightS.actualSleepMs / 1000L
                body["remSec"] = sleepNightS.remMs / 1000L
                try {
                    val resp = BackendApiClient.post("/api/health/sleep-summary", body, token)
                    val data = resp.data
                    if (resp.isSuccess() && data != null) {
                        val gson = Gson()
                        // The untyped data is re-serialized and parsed into the typed response.
                        // The raw data is still passed to the merge so it can read fields
                        // directly.
                        val parsed = gson.fromJson(gson.toJson(data), SleepSummaryResponse::class.java)
                        sleepSummary = mergeSleepShichenIntoSummary(
                            summary = parsed,
                            localShichenForApi = localShichenForApi,
                            rawData = data,
                            gson = gson,
                            sleepMeta = sleepMeta
                        )
                        // Returning here keeps the local-only fallback below from overwriting the
                        // merged result.
                        return@LaunchedEffect
                    }
                } catch (_: Exception) { /* 失败时回退到本地时辰结果 */ }
            }
            // Reached when there is no token, the response is non-success or has no data, or the
            // request throws. An empty coverage list leaves the card with no summary.
            sleepSummary = if (localShichenForApi.isNotEmpty()) {
                SleepSummaryResponse(
                    summaryLabel = "睡眠评估",
                    coveredShichen = localShichenForApi,
                    coveredMeridians = shichenMeridianLabels(localShichenForApi)
                )
            } else {
                null
            }
        }
        val mainSleep = sleepNightS?.actualSleepMs?.let { formatSleepDurationMs(it) } ?: "--"
        // The card is flagged abnormal if either the last-night evaluation marks it abnormal or
        // the sync alert rows yield a "sleep" overview key.
        val sleepEvaluation = HealthMetricAlertEvaluator.evalSleepLastNight(sleepNightS)
        val sleepAbnormal = sleepEvaluation?.isAbnormal == true ||
            HealthMetricAlertEvaluator.syncAbnormalOverviewKeys(AppState.syncAbnormalAlertRows)
                .contains("sleep")
        val sleepOnset = sleepMeta?.sleepOnsetMs?.let { formatSleepLocalHm(it) } ?: "--"
        val sleepWake = sleepMeta?.wakeUpMs?.let { formatSleepLocalHm(it) } ?: "--"
        val wakeAfterSleep = sleepMeta?.wakeTransitionsAfterSleep?.let { "${it}次" } ?: "--"
        val trendRestSummary = when {
            sleepNightS == null -> "暂无昨夜睡眠记录"
            else -> {
                val parts = mutableListOf<String>()
                // Deep sleep is listed only when the onset time is known, while the wake count
                // needs only the metadata.
                if (sleepMeta != null && sleepMeta.sleepOnsetMs != null) {
                    parts.add("深睡${formatSleepMinutesShort(sleepNightS.deepMs)}")
                }
                if (sleepMeta != null) {
                    parts.add("夜醒${sleepMeta.wakeTransitionsAfterSleep}次")
                }
                sleepNightS.efficiency?.let { e ->
                    val eff = String.format("%.0f%%", e * 100)
                    parts.add("睡眠效率$eff")
                }
                // When stats exist but there is neither metadata nor efficiency, the card shows
                // the connect-and-sync prompt instead.
                if (parts.isEmpty()) "连接指环并同步数据后显示" else parts.joinToString("，")
            }
        }
        // The handler is keyed on mainSleep so the tracked "duration" always matches the text
        // currently shown.
        val onSleepClick = remember(mainSleep) {
            {
                AnalyticsTracker.track(
                    "click",
                    "Monitoring",
                    "昨夜睡眠-近7天趋势",
                    mapOf("duration" to mainSleep)
                )
                trendMetric.value = "sleep"
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 6.dp)
                .clickable(onClick = onSleepClick),
            shape = RoundedCornerShape(12.dp),
            color = tcmCardBg
        ) {
            SleepCardContent(
                mainSleep = mainSleep,
                trendRestSummary = trendRestSummary,
                sleepNightS = sleepNightS,
                sleepMeta = sleepMeta,
                sleepOnset = sleepOnset,
                sleepWake = sleepWake,
                sleepSummary = sleepSummary
            )
        }
    }
}
