/*
 * Draws the metric trend views: a day/week/month toggle, a labelled stat, a bar chart of period
 * averages and a pinch-zoomable time line chart. ZoomableTrendLineChart keeps the visible time
 * window in two remembered long states that its transform gesture rewrites, and stores tap offsets
 * in a separate state, passing all of them to TrendChartDrawer. drawChart reads those same states
 * on each draw, derives both scales from the samples in view, and writes the sample nearest the
 * last tap back into selected. Sleep is drawn as stage blocks unless its line option is on.
 */
package com.bellavia.ring.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Millisecond lengths used for every window, step and block calculation below; DAY_MS is
 * 86,400,000.
 */
private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 24 * HOUR_MS

/** 日 / 周 / 月 切换 */
@Composable
internal fun TrendGranularityToggle(current: TrendGranularity, onSelect: (TrendGranularity) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping the option that is already current does nothing, so onSelect fires only on a
        // real change.
        listOf(TrendGranularity.DAY to "日", TrendGranularity.WEEK to "周", TrendGranularity.MONTH to "月").forEach { (g, label) ->
            Surface(
                modifier = Modifier.clickable { if (g != current) onSelect(g) },
                shape = RoundedCornerShape(14.dp),
                color = if (g == current) tcmPrimary else tcmPrimaryLight,
            ) {
                Text(label, Modifier.padding(horizontal = 14.dp, vertical = 5.dp), color = if (g == current) Color.White else tcmTextPrimary, fontSize = 12.sp)
            }
        }
    }
}

/** 统计值：上为数值，下为名称 */
@Composable
internal fun TrendStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = tcmTextSecondary, fontSize = 11.sp)
    }
}

/** 周/月均值柱状图；[highlightIndex] 的柱子为实色，其余半透明；给出 [baselineLabelWidth] 时左侧显示刻度 */
@Composable
internal fun TrendAggregateBarChart(
    bars: List<TrendBarPoint>,
    metric: String,
    unit: String,
    color: Color,
    highlightIndex: Int,
    baselineLabelWidth: Dp?,
    modifier: Modifier = Modifier,
) {
    // The largest non-null value scales every bar; if all are null or the largest is zero or
    // below, 1 is used so the height division never divides by zero. Example: values 3, null, 6
    // give maxV 6.
    val maxV = bars.mapNotNull { it.value }.maxOrNull()?.takeIf { it > 0f } ?: 1f
    Row(modifier.height(200.dp), verticalAlignment = Alignment.Bottom) {
        // With a label width, a full-height column shows the max value at its top and 0 at its
        // bottom, left of the bars.
        if (baselineLabelWidth != null) {
            Column(Modifier.width(baselineLabelWidth).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                Text(formatWeekTrendValue(metric, maxV, unit), color = tcmTextSecondary, fontSize = 9.sp, maxLines = 1)
                Text("0", color = tcmTextSecondary, fontSize = 9.sp)
            }
        }
        // Each bar column takes an equal weighted share of the width left after the optional label
        // column.
        bars.forEachIndexed { i, bar ->
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                Text(bar.value?.let { formatWeekTrendValue(metric, it, unit) } ?: "--", color = tcmTextSecondary, fontSize = 9.sp, maxLines = 1)
                // Height is 140dp times value over maxV, at least 1dp, so null or zero values
                // still show a 1dp stub; e.g. 3 with maxV 6 gives 70dp.
                Box(
                    Modifier
                        .fillMaxWidth(0.6f)
                        .height((140f * (bar.value ?: 0f) / maxV).coerceAtLeast(1f).dp)
                        .background(if (i == highlightIndex) color else color.copy(alpha = 0.45f), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)),
                )
                Text(bar.label, color = tcmTextSecondary, fontSize = 10.sp, maxLines = 1)
                // A null periodLabel still emits an empty Text, which keeps a line of height so
                // all columns stack alike.
                Text(bar.periodLabel ?: "", color = tcmTextPrimary, fontSize = 9.sp)
            }
        }
    }
}

/**
 * 可缩放、平移的趋势折线图：默认以当前时刻为中心显示 24 小时，最多缩小到近 7 日，
 * 点按图表选中最近的采样。睡眠在 [sleepTrendShowLine] 为 false 时画成分期色块。
 */
@Composable
internal fun ZoomableTrendLineChart(
    points: List<Pair<Long, Float>>,
    metric: String,
    unit: String,
    sleepTrendShowLine: Boolean,
    modifier: Modifier = Modifier,
) {
    val zone = remember { ZoneId.systemDefault() }
    // now is captured once while the chart stays in composition, so the 7-day limit and the
    // right-hand bound do not move as time passes.
    val now = remember { System.currentTimeMillis() }
    val windowMs = 7 * DAY_MS
    val minTime = now - windowMs
    // The initial view is 24 hours centred on now; these two states are the only values the
    // gestures change.
    val viewStart = remember { mutableLongStateOf(now - 12 * HOUR_MS) }
    val viewEnd = remember { mutableLongStateOf(now + 12 * HOUR_MS) }
    // An untyped copy rebuilt only when points changes; drawChart casts it back to time/value
    // pairs.
    val pts = remember(points) { points.toMutableList<Any?>() }
    // One tick timestamp per sample, drawn below the axis.
    val markers = remember(points) { points.map<Pair<Long, Float>, Long?> { it.first } }
    // 块状图：每个采样的分期持续到下一个采样（最多 3 小时）
    val blocks = remember(points) {
        // Each pair of neighbours yields (start, end, stage), where end is the next sample's time
        // capped at 3 hours after start; the last sample gets no block. Example: samples 5 hours
        // apart give a 3-hour block.
        points.zipWithNext { a, b -> Triple(a.first, minOf(b.first, a.first + 3 * HOUR_MS), a.second.toInt()) }
    }
    // Both hold Any?: tap receives the Offset from detectTapGestures and drawChart casts it back;
    // selected gets the nearest sample pair or null.
    val selected = remember { mutableStateOf<Any?>(null) }
    val tap = remember { mutableStateOf<Any?>(null) }
    val formats = remember(zone) {
        // Formatters in the device zone, in the order days, whole hours, minutes, matching
        // drawChart's three format parameters.
        listOf("MM-dd", "HH:00", "HH:mm").map { SimpleDateFormat(it, Locale.CHINA).apply { timeZone = TimeZone.getTimeZone(zone) } }
    }
    // Every metric except sleep draws lines; sleep draws a line only when sleepTrendShowLine is
    // true.
    val lineMode = metric != "sleep" || sleepTrendShowLine
    Canvas(
        modifier = modifier
            .height(200.dp)
            .pointerInput(Unit) {
                // Zoom divides the span, bounded to 30 minutes through 7.5 days; the time under
                // the centroid stays put and pan shifts by its share of the width. Start is
                // clamped so the view begins no earlier than minTime and ends no later than 12
                // hours after now. Example: 24h span, zoom 2 at mid-width gives 12h centred on the
                // same time.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    val w = size.width.toFloat().coerceAtLeast(1f)
                    val span = (viewEnd.longValue - viewStart.longValue).toFloat()
                    val newSpan = (span / zoom).coerceIn(30 * 60_000f, (windowMs + 12 * HOUR_MS).toFloat())
                    val anchor = viewStart.longValue + centroid.x / w * span
                    val start = (anchor - centroid.x / w * newSpan - pan.x / w * newSpan).toLong()
                        .coerceIn(minTime, now + 12 * HOUR_MS - newSpan.toLong())
                    // End is derived from the clamped start, so the span always equals newSpan.
                    viewStart.longValue = start
                    viewEnd.longValue = start + newSpan.toLong()
                }
            }
            .pointerInput(Unit) { detectTapGestures { tap.value = it } },
        onDraw = TrendChartDrawer(
            viewStart, viewEnd, pts, unit, markers, selected, zone, lineMode, windowMs,
            if (lineMode) emptyList() else blocks, minTime, now, formats[0], formats[1], formats[2], tap,
        ),
    )
}

/**
 * 折线图绘制：[viewStart]..[viewEnd] 为横轴可见范围，[minTime] 与 [maxTime]（当前时刻）处画竖线，
 * [markers] 为横轴下方的采样刻度，[tap] 为最近一次点按位置，选中的采样写入 [selected]。
 */
@Suppress("UNCHECKED_CAST")
internal fun drawChart(
    viewStart: MutableLongState,
    viewEnd: MutableLongState,
    points: MutableList<Any?>,
    unit: String,
    markers: List<Long?>,
    selected: MutableState<Any?>,
    zone: ZoneId,
    lineMode: Boolean,
    windowMs: Long,
    sleepBlocks: List<Any?>,
    minTime: Long,
    maxTime: Long,
    dayFormat: SimpleDateFormat,
    hourFormat: SimpleDateFormat,
    minuteFormat: SimpleDateFormat,
    tap: MutableState<Any?>,
    scope: DrawScope,
): Unit = with(scope) {
    val start = viewStart.longValue
    // A span of at least 1 ms keeps x() finite.
    val span = (viewEnd.longValue - start).coerceAtLeast(1L)
    // The plot runs from 16px down to 30px above the bottom, leaving room for time labels under
    // the axis.
    val axisY = size.height - 30f
    val top = 16f
    fun x(t: Long) = (t - start).toFloat() / span * size.width
    val pts = points as List<Pair<Long, Float>>
    // The value range comes from samples inside the view; with none visible, all samples set it.
    val visible = pts.filter { it.first in start..viewEnd.longValue }
    val ref = visible.ifEmpty { pts }
    // With no samples at all, the range defaults to 0..1.
    var lo = ref.minOfOrNull { it.second } ?: 0f
    var hi = ref.maxOfOrNull { it.second } ?: 1f
    // Block mode fixes the range to the stage codes 1..4 so each stage sits on its own row.
    if (!lineMode) { lo = 1f; hi = 4f }
    // A flat range is widened by 1 each side, e.g. all values 72 give 71..73, avoiding division by
    // zero in y().
    if (hi - lo < 1e-3f) { lo -= 1f; hi += 1f }
    // Maps hi to the top edge and lo to 8px above the axis.
    fun y(v: Float) = top + (axisY - top - 8f) * (1f - (v - lo) / (hi - lo))
    // Text goes through the native Android canvas, so it needs a platform Paint; sizes here are
    // pixels.
    val paint = Paint().apply { isAntiAlias = true; textSize = 24f; color = Color(0xFF91837A).toArgb() }

    // 横向网格与纵轴数值
    for (i in 0..3) {
        // Four gridlines at lo, one third, two thirds and hi; values are labelled only in line
        // mode, formatted as temperature when the unit is °C.
        val v = lo + (hi - lo) * i / 3f
        drawLine(Color(0xFFEADDD2), Offset(0f, y(v)), Offset(size.width, y(v)), 1f)
        if (lineMode) drawContext.canvas.nativeCanvas.drawText(formatMetricValue(if (unit == "°C") "temperature" else "", v, unit), 4f, y(v) - 4f, paint)
    }
    // 时间刻度：跨度越小刻度越细，放大后为分钟级
    val step = when {
        // Finer ticks for shorter spans: above windowMs/3 (56 hours) ticks are daily, so the
        // initial 24-hour view falls to the next case and gets 3-hour ticks.
        span > windowMs / 3 -> DAY_MS
        span > 12 * HOUR_MS -> 3 * HOUR_MS
        span > 3 * HOUR_MS -> HOUR_MS
        span > HOUR_MS -> 15 * 60_000L
        else -> 5 * 60_000L
    }
    // Daily steps use MM-dd, hour steps HH:00, and sub-hour steps HH:mm.
    val fmt = if (step >= DAY_MS) dayFormat else if (step >= HOUR_MS) hourFormat else minuteFormat
    // Ticks align to local time: the zone offset at the view start is added, the time is rounded
    // up to the next step multiple, and the offset is removed, so daily ticks land on local
    // midnight.
    val offset = zone.rules.getOffset(java.time.Instant.ofEpochMilli(start)).totalSeconds * 1000L
    var t = ((start + offset) / step + 1) * step - offset
    while (t < viewEnd.longValue) {
        drawLine(Color(0xFFF0E8DC), Offset(x(t), top), Offset(x(t), axisY), 1f)
        // Labels start 28px left of their tick and sit on the canvas bottom edge.
        drawContext.canvas.nativeCanvas.drawText(fmt.format(Date(t)), x(t) - 28f, size.height - 2f, paint)
        t += step
    }
    drawLine(Color(0xFFD9C9BC), Offset(0f, axisY), Offset(size.width, axisY), 1.5f)
    // 数据起点与当前时刻
    listOf(minTime, maxTime).filter { it in start..viewEnd.longValue }.forEach {
        // Vertical lines mark the 7-day data limit and the captured now, each only when inside the
        // view.
        drawLine(Color(0xFFC79A6B), Offset(x(it), top), Offset(x(it), axisY), 1.5f)
    }
    // 采样刻度
    markers.filterNotNull().filter { it in start..viewEnd.longValue }.forEach {
        // 6px sample ticks hang below the axis for samples in view.
        drawLine(Color(0xFFAF9168), Offset(x(it), axisY), Offset(x(it), axisY + 6f), 1f)
    }
    if (lineMode) {
        val path = Path()
        // The path joins only visible samples in list order, so it starts and ends at the first
        // and last visible sample rather than at the edges.
        visible.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p.first), y(p.second)) else path.lineTo(x(p.first), y(p.second)) }
        drawPath(path, Color(0xFFC79A6B), style = Stroke(width = 3f))
        // Dots are drawn only when at most 60 samples are visible.
        if (visible.size <= 60) visible.forEach { drawCircle(Color(0xFFC79A6B), 4f, Offset(x(it.first), y(it.second))) }
    } else {
        // Colours keyed by stage codes 1..4; a block with any other code is skipped.
        val stageColors = mapOf(1 to Color(0xFFF4A261), 2 to Color(0xFF9DC3E6), 3 to Color(0xFF5B5EA6), 4 to Color(0xFF9B72CF))
        (sleepBlocks as List<Triple<Long, Long, Int>>).filter { it.second > start && it.first < viewEnd.longValue }.forEach { (s, e, stage) ->
            val c = stageColors[stage] ?: return@forEach
            // Each block is a 20px band centred on its stage row and at least 1px wide; blocks
            // partly inside the view are kept.
            drawRect(c, Offset(x(s), y(stage.toFloat()) - 10f), Size((x(e) - x(s)).coerceAtLeast(1f), 20f))
        }
    }
    // 点按选中最近的采样
    val tapAt = tap.value as? Offset
    // Picks the visible sample horizontally closest to the last tap; it counts only within 40px.
    val nearest = tapAt?.let { p -> visible.minByOrNull { kotlin.math.abs(x(it.first) - p.x) } }
    if (nearest != null && kotlin.math.abs(x(nearest.first) - tapAt.x) < 40f) {
        drawLine(tcmTextPrimary, Offset(x(nearest.first), top), Offset(x(nearest.first), axisY), 1f)
        drawCircle(Color(0xFF6B2E0A), 6f, Offset(x(nearest.first), y(nearest.second)))
        val label = "${minuteFormat.format(Date(nearest.first))} ${formatMetricValue(if (unit == "°C") "temperature" else "", nearest.second, unit)}"
        // The label's x is capped 200px from the right edge so it stays on the canvas.
        drawContext.canvas.nativeCanvas.drawText(label, (x(nearest.first) + 8f).coerceAtMost(size.width - 200f), top + 20f, paint)
    }
    // Written only on change; the tap is never cleared, so the selection is recomputed every draw
    // and becomes null when panning moves the sample away.
    if (selected.value != nearest) selected.value = nearest
    Unit
}
