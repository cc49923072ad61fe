/*
 * Renders the last-night sleep card and prepares the shichen coverage it shows. SleepCardContent
 * takes strings that are already formatted, plus optional statistics, window metadata and a cloud
 * summary. It draws each section only when that section's source is present. For coverage,
 * resolveSleepShichenCoverage builds a local list. mergeSleepShichenIntoSummary then folds that
 * list, or a fallback, into a copy of a cloud summary, and the card lays out that summary's
 * coveredShichen as chips. msToLocalDecimalHour and shichenMeridianLabels are the helpers behind
 * the onset/wake estimate and the covered meridian labels.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.SleepShichenCoverage
import com.bellavia.ring.data.SleepSummaryResponse
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepMorningWindowMeta
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.data.local.computeSleepShichenCoverageFromOnsetWake
import com.bellavia.ring.data.local.computeSleepShichenCoverageLocal
import com.bellavia.ring.data.local.formatSleepMinutesShort
import com.bellavia.ring.data.local.mainNightBroadWindowMs
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import com.google.gson.Gson
import java.time.Instant
import java.time.ZoneId

/** 昨夜睡眠卡片内容：时长、概要、分期、入睡/起床与中医睡眠解读（含时辰覆盖） */
@Composable
internal fun SleepCardContent(
    mainSleep: String,
    trendRestSummary: String,
    sleepNightS: SleepNightStatistics?,
    sleepMeta: SleepMorningWindowMeta?,
    sleepOnset: String,
    sleepWake: String,
    sleepSummary: SleepSummaryResponse?,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("昨夜睡眠", color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(mainSleep, color = tcmTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Text(trendRestSummary, color = tcmTextSecondary, fontSize = 12.sp)
        // The four stage durations appear only when nightly statistics exist. Each is formatted by
        // formatSleepMinutesShort and spread across the row in deep, light, REM, awake order.
        if (sleepNightS != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                listOf(
                    "深睡" to sleepNightS.deepMs, "浅睡" to sleepNightS.lightMs,
                    "快速眼动" to sleepNightS.remMs, "清醒" to sleepNightS.awakeMs,
                ).forEach { (label, ms) ->
                    Text("$label ${formatSleepMinutesShort(ms)}", color = tcmTextPrimary, fontSize = 12.sp)
                }
            }
        }
        // The onset and wake strings arrive separately, but they are shown only when metadata
        // exists, whatever their content.
        if (sleepMeta != null) {
            Text("入睡 $sleepOnset · 起床 $sleepWake", color = tcmTextSecondary, fontSize = 12.sp)
        }
        // Everything below depends on the cloud summary. The label is always drawn, while the
        // description, explanation and advice are each skipped when empty.
        if (sleepSummary != null) {
            Text(sleepSummary.summaryLabel, color = tcmPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (sleepSummary.summaryDesc.isNotEmpty()) Text(sleepSummary.summaryDesc, color = tcmTextPrimary, fontSize = 12.sp)
            // core_night and deep_night are pulled out of the regular list so they get their own
            // row. Only the first entry of each of those codes is kept, and further duplicates are
            // dropped from both places.
            val layout = ShichenCoverageLayout(
                standard = sleepSummary.coveredShichen.filter { it.code != "core_night" && it.code != "deep_night" },
                coreNight = sleepSummary.coveredShichen.firstOrNull { it.code == "core_night" },
                deepNight = sleepSummary.coveredShichen.firstOrNull { it.code == "deep_night" },
            )
            // Regular chips wrap four per row: 12 entries give three full rows, while 6 give a row
            // of four and a row of two.
            layout.standard.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { row.forEach { ShichenCoverageChip(it) } }
            }
            // The special row is left out entirely when neither special entry exists.
            val extra = listOfNotNull(layout.coreNight, layout.deepNight)
            if (extra.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { extra.forEach { ShichenCoverageChip(it) } }
            }
            if (sleepSummary.tcmExplain.isNotEmpty()) Text(sleepSummary.tcmExplain, color = tcmTextPrimary, fontSize = 12.sp, lineHeight = 18.sp)
            if (sleepSummary.todayAdvice.isNotEmpty()) Text("今日建议：${sleepSummary.todayAdvice}", color = tcmTextSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ShichenCoverageChip(c: SleepShichenCoverage) {
    // A covered period shows a check mark in green on the green background, and an uncovered one
    // shows a dash on the other background with secondary text.
    Text(
        "${c.name} ${if (c.covered) "✓" else "—"}",
        modifier = Modifier
            .background(if (c.covered) Color(0xFFE8F5E9) else Color(0xFFF5F0EA), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (c.covered) Color(0xFF2E7D32) else tcmTextSecondary,
        fontSize = 11.sp,
    )
}

/** 本地时刻的小数小时，如 23:30 为 23.5 */
internal fun msToLocalDecimalHour(ms: Long): Double {
    // Uses the device's current default zone, so the same instant yields different hours in
    // different zones. For example, 23:30:36 gives 23 + 0.5 + 0.01 = 23.51.
    val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
    return t.hour + t.minute / 60.0 + t.second / 3600.0
}

/** 已覆盖时辰的经络，去重保序 */
internal fun shichenMeridianLabels(coverage: List<SleepShichenCoverage>): List<String> =
    coverage.filter { it.covered }.map { it.meridian }.distinct()

/**
 * 昨夜时辰覆盖：优先用原始睡眠行实测（recent_data 不含昨夜时从本地库补读），
 * 无行时按入睡/起床时刻推算，两者都没有时为空。
 */
internal suspend fun resolveSleepShichenCoverage(
    context: Context,
    recentData: List<DailyHealthDataEntity>,
    sleepMeta: SleepMorningWindowMeta?,
): List<SleepShichenCoverage> {
    // Only the start of the broad main-night window is used here; rows stamped at or after it
    // count as last night's.
    val broadStart = mainNightBroadWindowMs().first
    // If any row in recentData reaches into that window, recentData is passed on whole, older rows
    // included. Otherwise, rows come from loadSleepCoverageRows with broadStart.
    val rows = if (recentData.any { it.timestamp >= broadStart }) recentData else loadSleepCoverageRows(context, broadStart)
    val local = computeSleepShichenCoverageLocal(rows)
    if (local.isNotEmpty()) return local
    // Both times must be present; null metadata or either missing time ends with an empty list.
    // This check also lets the next line use sleepMeta without a safe call.
    val onset = sleepMeta?.sleepOnsetMs ?: return emptyList()
    val wake = sleepMeta.wakeUpMs ?: return emptyList()
    return computeSleepShichenCoverageFromOnsetWake(msToLocalDecimalHour(onset), msToLocalDecimalHour(wake))
}

/**
 * 云端睡眠解读并入本地时辰覆盖：本地实测覆盖优先；本地为空时保留云端返回的覆盖（原始数据里
 * 有 coveredShichen 时按原样解析），都没有时按入睡/起床时刻推算。覆盖经络随覆盖结果更新。
 */
internal fun mergeSleepShichenIntoSummary(
    summary: SleepSummaryResponse,
    localShichenForApi: List<SleepShichenCoverage>,
    rawData: Any,
    gson: Gson,
    sleepMeta: SleepMorningWindowMeta?,
): SleepSummaryResponse {
    // rawData is inspected only when it is a Map. Its coveredShichen value is written back to JSON
    // and parsed as an array, so whatever generic structure it holds becomes typed
    // SleepShichenCoverage items. Data that is not a map, or a missing key, gives an empty list.
    val cloud = (rawData as? Map<*, *>)?.get("coveredShichen")?.let {
        gson.fromJson(gson.toJson(it), Array<SleepShichenCoverage>::class.java).toList()
    }.orEmpty()
    val onset = sleepMeta?.sleepOnsetMs
    val wake = sleepMeta?.wakeUpMs
    // The first non-empty source wins: the local list, then the cloud list, then an onset/wake
    // estimate when both times exist, and otherwise an empty list.
    val coverage = localShichenForApi.ifEmpty { cloud }.ifEmpty {
        if (onset != null && wake != null) {
            computeSleepShichenCoverageFromOnsetWake(msToLocalDecimalHour(onset), msToLocalDecimalHour(wake))
        } else {
            emptyList()
        }
    }
    // Only the two coverage fields change in the copy. If no entry is covered, the summary's own
    // meridian list is kept rather than cleared.
    return summary.copy(
        coveredShichen = coverage,
        coveredMeridians = shichenMeridianLabels(coverage).ifEmpty { summary.coveredMeridians },
    )
}
