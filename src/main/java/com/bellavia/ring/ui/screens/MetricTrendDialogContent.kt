/*
 * Renders the body of a metric trend dialog: a title, a header row with a granularity toggle and
 * help and close buttons, then either an aggregate bar chart or a zoomable line chart, each
 * followed by summary stats. The caller owns all the state through MutableState holders, which
 * this code reads and writes. Granularity changes are written back and logged to analytics, so the
 * caller can supply matching aggregateBars and aggregateValues. For the sleep metric, the raw
 * points are read as stage samples and summed into per-stage durations that are averaged over
 * seven days.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import java.util.Locale

/**
 * Points are (epoch millis, value) pairs. isAggregateView alone decides between the bar and line
 * views; granularity changes only the captions, labels and label width inside the bar view.
 */
@Composable
internal fun MetricTrendDialogContent(
    displayTitle: String,
    metric: String,
    unit: String,
    points: List<Pair<Long, Float>>,
    isAggregateView: Boolean,
    aggregateBars: List<TrendBarPoint>,
    aggregateValues: List<Float>,
    showIndicatorHelpState: MutableState<Boolean>,
    granularityState: MutableState<TrendGranularity>,
    sleepTrendShowLineState: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            text = displayTitle,
            color = tcmTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading the state's value inside composition subscribes this row, so a new selection
            // recomposes the toggle.
            val granularity = granularityState.value
            // The selection is stored first and then logged with the metric and a lowercase
            // granularity name. The `when` is exhaustive over the enum, so a new constant will not
            // compile until it is mapped here.
            TrendGranularityToggle(
                current = granularity,
                onSelect = { g ->
                    granularityState.value = g
                    AnalyticsTracker.track(
                        eventType = "click",
                        screen = "Monitoring",
                        action = "趋势弹窗-切换粒度",
                        eventData = mapOf(
                            "metric" to metric,
                            "granularity" to when (g) {
                                TrendGranularity.DAY -> "day"
                                TrendGranularity.WEEK -> "week"
                                TrendGranularity.MONTH -> "month"
                            },
                        ),
                    )
                },
            )
            // The weighted spacer takes the leftover width, which pushes the help and close
            // buttons to the row's right edge.
            Spacer(modifier = Modifier.weight(1f))
            // This only raises the help flag; nothing in this function sets it back to false.
            IconButton(onClick = { showIndicatorHelpState.value = true }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.HelpOutline,
                    contentDescription = "指标算法说明",
                    tint = tcmTextSecondary,
                )
            }
            // Dismissal is delegated entirely to the caller.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = tcmTextSecondary)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        if (isAggregateView) {
            // The emptiness check guards the later last(), max() and min() calls, which throw on
            // an empty list. Only aggregateValues is tested here, not aggregateBars.
            if (aggregateValues.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("暂无数据", color = tcmTextSecondary, fontSize = 13.sp)
                }
            } else {
                val granularity = granularityState.value
                Text(
                    text = when (granularity) {
                        // DAY gets an empty caption, so only the spacer below separates the header
                        // from the chart.
                        TrendGranularity.DAY -> ""
                        // The sleep metric gets its own wording about main-sleep duration; every
                        // other metric gets a generic per-week mean caption.
                        TrendGranularity.WEEK -> if (metric == "sleep") {
                            "近 4 周主睡眠时长均值，柱高表示该周平均睡眠时长"
                        } else {
                            "近 4 周每周均值，柱高表示该周平均值"
                        }
                        TrendGranularity.MONTH -> if (metric == "sleep") {
                            "本年度各月主睡眠时长均值，柱高表示该月平均睡眠时长"
                        } else {
                            "本年度各月均值，柱高表示该月平均值"
                        }
                    },
                    color = tcmTextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // highlightIndex is the last bar, the newest period; with four weekly bars that is
                // index 3.
                TrendAggregateBarChart(
                    bars = aggregateBars,
                    metric = metric,
                    unit = unit,
                    color = trendMetricBarColor(metric),
                    highlightIndex = aggregateBars.lastIndex,
                    baselineLabelWidth = if (granularityState.value == TrendGranularity.MONTH) {
                        // MONTH gets a fixed 44.dp baseline label width, while the other
                        // granularities pass null and leave the width to the chart.
                        44.dp
                    } else {
                        null
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Every granularity other than MONTH, DAY included, labels the final value as
                // "this week".
                val latestLabel = if (granularityState.value == TrendGranularity.MONTH) {
                    "本月"
                } else {
                    "本周"
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Stats come from aggregateValues, not the bars. For values [7.0, 6.5, 8.0],
                    // this gives latest 8.0, highest 8.0, lowest 6.5 and mean of about 7.17; the
                    // Double average is narrowed to Float.
                    TrendStat(latestLabel, formatWeekTrendValue(metric, aggregateValues.last(), unit))
                    TrendStat("最高", formatWeekTrendValue(metric, aggregateValues.max(), unit))
                    TrendStat("最低", formatWeekTrendValue(metric, aggregateValues.min(), unit))
                    TrendStat("平均", formatWeekTrendValue(metric, aggregateValues.average().toFloat(), unit))
                }
            }
        } else {
            // The non-empty guard protects values.max() and values.min() in the non-sleep stats
            // below.
            if (points.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("暂无数据", color = tcmTextSecondary, fontSize = 13.sp)
                }
            } else {
                // The two captions differ only in naming the tick marks as sleep samples or
                // detection samples.
                Text(
                    text = if (metric == "sleep") {
                        "默认以当前时刻为横轴中心；双指捏合缩小可看满近 7 日。双指平移、缩放查看不同范围；放大后横轴为分钟级刻度，点下方细线为每条睡眠采样刻度。"
                    } else {
                        "默认以当前时刻为横轴中心；双指捏合缩小可看满近 7 日。双指平移、缩放查看不同范围；放大后横轴为分钟级刻度，点下方细线为每条检测采样刻度。"
                    },
                    color = tcmTextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Passing the current toggle value means a tap on the sleep summary card below
                // recomposes this chart.
                ZoomableTrendLineChart(
                    points = points,
                    metric = metric,
                    unit = unit,
                    sleepTrendShowLine = sleepTrendShowLineState.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // For sleep, each point's value is a stage code rather than a measurement, so the
                // stats become per-stage durations.
                if (metric == "sleep") {
                    // Hours of a stage as "x.xh", or "--" when there is no sleep at all
                    fun stageDurationText(total: Long, stageMs: Long): String =
                        if (total > 0L) String.format(Locale.US, "%.1fh", stageMs / 3.6e6f) else "--"

                    // Durations come from differences between consecutive timestamps, so the
                    // samples must be in time order.
                    val sorted = points.sortedBy { it.first }
                    var wake = 0L
                    var rem = 0L
                    var light = 0L
                    var deep = 0L
                    // The cap is 3 h (10,800,000 ms), so a long gap between samples adds at most
                    // three hours to one stage.
                    val maxGapMs = 3L * 60L * 60L * 1000L
                    // Each sample's stage is taken to last until the next sample, so the final
                    // sample adds nothing. With a single point the range is empty and all totals
                    // stay zero.
                    for (i in 0 until (sorted.size - 1).coerceAtLeast(0)) {
                        // toInt() truncates the float value; codes outside 1–4 fall through the
                        // `when` and are not counted.
                        val stage = sorted[i].second.toInt()
                        // For example, a stage-3 sample at t=0 followed by a sample at t=30 min
                        // adds 1,800,000 ms to deep, while a 5 h gap is clamped to 3 h.
                        val gap = (sorted[i + 1].first - sorted[i].first)
                            .coerceAtLeast(0L)
                            .coerceAtMost(maxGapMs)
                        when (stage) {
                            1 -> wake += gap
                            2 -> light += gap
                            3 -> deep += gap
                            4 -> rem += gap
                        }
                    }
                    // Totals are divided by a fixed seven days, whatever span the points actually
                    // cover. For example, 50,400,000 ms of deep sleep gives 7,200,000 ms per day,
                    // shown as "2.0h".
                    val windowDays = 7f
                    val avgWake = (wake / windowDays).toLong()
                    val avgRem = (rem / windowDays).toLong()
                    val avgLight = (light / windowDays).toLong()
                    val avgDeep = (deep / windowDays).toLong()
                    // The summed average is used only to decide whether any sleep exists; when it
                    // is zero, all four stats show "--".
                    val avgTotal = avgWake + avgRem + avgLight + avgDeep
                    val summaryShape = RoundedCornerShape(14.dp)
                    // Tapping anywhere on the summary card flips the line toggle that the chart
                    // above reads.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clickable {
                                sleepTrendShowLineState.value = !sleepTrendShowLineState.value
                            },
                        shape = summaryShape,
                        color = Color(0xFFF0E8DC),
                    ) {
                        // MetricTrendToggleLabel returns a composable lambda, which is invoked
                        // immediately to draw the card's content.
                        MetricTrendToggleLabel(sleepTrendShowLineState)()
                    }
                    Text(
                        text = "最近7天日均（各阶段）",
                        color = tcmTextSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each stage shows its daily average in hours, from milliseconds divided
                        // by 3,600,000 to one decimal place.
                        TrendStat("清醒(平均)", stageDurationText(avgTotal, avgWake))
                        TrendStat("快动眼(平均)", stageDurationText(avgTotal, avgRem))
                        TrendStat("浅睡(平均)", stageDurationText(avgTotal, avgLight))
                        TrendStat("深睡(平均)", stageDurationText(avgTotal, avgDeep))
                    }
                } else {
                    // The non-sleep stats use points in the order given, so "latest" is the last
                    // list element rather than the latest timestamp.
                    val values = points.map { it.second }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TrendStat("最新", points.lastOrNull()?.let { formatMetricValue(metric, it.second, unit) } ?: "--")
                        TrendStat("最高", formatMetricValue(metric, values.max(), unit))
                        TrendStat("最低", formatMetricValue(metric, values.min(), unit))
                        TrendStat("平均", formatMetricValue(metric, values.average().toFloat(), unit))
                    }
                }
            }
        }
    }
}
