/*
 * Draws the small charts for these screens and maps organ and metric names to icons and colors.
 * The sparkline scales positive values into the canvas height and treats non-positive values as
 * gaps. The radar chart places five fixed organs on a pentagon and draws in layers: grid rings and
 * spokes, then the optional previous and current score polygons, then vertex dots, scores and
 * labels as native canvas text. The lookup functions match exact strings and fall back to a circle
 * icon or theme colors, and zhijiOrganColor reuses the icon tint so both stay in step.
 */
package com.bellavia.ring.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Hive
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiDivider
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** 迷你折线图：非正值视为缺失，折线在缺失处断开 */
@Composable
fun ZhijiSparkline(data: List<Float>, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val validData = data.filter { it > 0 }
        // If every value is zero or negative, validData is empty and nothing is drawn.
        if (validData.isEmpty() || data.isEmpty()) return@Canvas
        // Scaling uses only positive values, and range is at least 1 so a flat series does not
        // divide by zero. Example: for [10, 0, 20], min is 10 and range is 10, so 20 maps to y = 0
        // (top) and 10 maps to y = h (bottom).
        val min = (validData.minOrNull() ?: 0f); val max = (validData.maxOrNull() ?: 1f); val range = (max - min).coerceAtLeast(1f)
        // Missing values drop to the bottom edge h. Only the fill area uses them.
        fun yOf(v: Float) = if (v > 0) h * (1f - (v - min) / range) else h
        // A single positive value cannot form a line, so it is drawn as a lone dot at its own
        // index.
        if (validData.size == 1) {
            val idx = data.indexOfFirst { it > 0 }
            // x is idx * w / (n - 1). The divisor is coerced to at least 1, so a one-element list
            // places its point at x = 0 instead of dividing by zero.
            if (idx >= 0) drawCircle(color, 3f, Offset(idx * w / (data.size - 1).coerceAtLeast(1), yOf(data[idx])))
        } else {
            val fillPath = Path(); var fp = false
            // The fill outline visits every point, gaps included. At a gap the area dips to the
            // baseline rather than breaking.
            data.forEachIndexed { i, v -> val x = i * w / (data.size - 1).coerceAtLeast(1); val y = yOf(v); if (!fp) { fillPath.moveTo(x, y); fp = true } else fillPath.lineTo(x, y) }
            // When there are two or more points the last one sits at x = w, so these two corners
            // close the area along the bottom edge.
            fillPath.lineTo(w, h); fillPath.lineTo(0f, h); fillPath.close()
            drawPath(fillPath, Brush.verticalGradient(listOf(color.copy(alpha = 0.20f), color.copy(alpha = 0.02f))), style = Fill)
            val line = Path(); var started = false
            data.forEachIndexed { i, v ->
                if (v <= 0) { started = false; return@forEachIndexed }
                val x = i * w / (data.size - 1).coerceAtLeast(1); val y = yOf(v)
                if (!started) { line.moveTo(x, y); started = true } else line.lineTo(x, y)
            }
            drawPath(line, color, style = Stroke(width = 1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Dots are drawn at every positive point. An isolated value between two gaps gets only
            // a moveTo and no stroke, so its dot is what keeps it visible.
            data.forEachIndexed { i, v ->
                if (v <= 0) return@forEachIndexed
                drawCircle(color, 2f, Offset(i * w / (data.size - 1).coerceAtLeast(1), yOf(v)))
            }
        }
    }
}

/** 脏腑图标：固定宽度居中显示 */
@Composable
fun ZhijiOrganIcon(organName: String, modifier: Modifier = Modifier) {
    // The Pair destructures into the icon and its tint, as defined in zhijiOrganIconSpec.
    val (vector, color) = zhijiOrganIconSpec(organName)
    Box(modifier.width(20.dp), contentAlignment = Alignment.Center) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(13.dp), tint = color)
    }
}

/** 脏腑名称 → 图标矢量 + 颜色（统一定义） */
fun zhijiOrganIconSpec(organName: String): Pair<ImageVector, Color> = when (organName) {
    "心" -> Icons.Filled.Favorite to Color(0xFFE05C5C)
    "肝" -> Icons.Filled.Eco to Color(0xFF5DBD72)
    "肺" -> Icons.Outlined.Air to Color(0xFF6BAED6)
    "肾" -> Icons.Filled.WaterDrop to Color(0xFF5A7DB5)
    "脾" -> Icons.Filled.Hive to Color(0xFFC09060)
    else -> Icons.Filled.Circle to ZhijiTextSecondary
}

/** 证候名称 → 展示色（含“平和”或“正常”为绿色，其余为暖棕色） */
fun zhijiOrganSyndromeColor(syndrome: String): Color {
    // This is a substring test, so any syndrome text that contains either word gets the green
    // color.
    return if (syndrome.contains("平和") || syndrome.contains("正常")) {
        Color(0xFF3A7D3A)
    } else {
        Color(0xFF8C7060)
    }
}

/** 雷达图五项顶点小圆点颜色 */
fun zhijiRadarVertexColor(organName: String): Color = when (organName) {
    "心" -> Color(0xFFC0504A)
    "肝" -> Color(0xFF3A7D3A)
    "肺" -> Color(0xFF8C9090)
    "肾" -> Color(0xFF4B82C8)
    "脾" -> Color(0xFFC09060)
    else -> ZhijiAccent
}

// ── 脏腑雷达图（五边形） ──
/**
 * @param selectedIndex organs 中需要加粗高亮名称的下标（仅 showPrevious 为 true 时生效）
 * @param showScores true=在顶点外侧显示分值（仅 showPrevious 为 true 时生效）
 * @param showPrevious true=绘制数据多边形、顶点，有上期数据时另画虚线上期多边形；false=只画网格与名称
 */
@Composable
fun ZhijiRadarChart(
    organs: List<OrganRadarData>,
    selectedIndex: Int,
    showScores: Boolean = false,
    showPrevious: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This fixed order sets where each organ's vertex goes. Organs are matched by name, so the
    // order of the organs list does not affect placement.
    val organOrder = listOf("肝", "心", "脾", "肺", "肾")
    val labelColor = if (showPrevious) Color(0xFF6C5C4C) else Color(0xFFBBAAA0)
    val mutedColor = Color(0xFFBBAAA0)
    // One organ with a previous value is enough to draw the previous polygon. Organs without a
    // previous value are then estimated by plotScore.
    val hasPrevious = showPrevious && organs.any { (it.prevLabelScore ?: it.prevScore) != null }
    Canvas(modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val minSide = min(w, h)
        val center = Offset(w / 2f, h / 2f)
        // The grid uses 38% of the shorter side. Labels are centred at 50%, outside the outer
        // ring.
        val radius = minSide * 0.38f
        val labelRadius = minSide * 0.5f
        val dotRadius = 3.5.dp.toPx()
        val gridColor = if (showPrevious) ZhijiDivider else mutedColor.copy(alpha = 0.45f)

        // 第 0 项位于正上方，顺时针排列
        fun angleForIndex(i: Int): Float = (i * 2 * PI / 5 - PI / 2).toFloat()

        fun pointAt(c: Offset, r: Float, angle: Float): Offset =
            Offset(c.x + cos(angle.toDouble()).toFloat() * r, c.y + r * sin(angle.toDouble()).toFloat())

        // 缺数据时按 60 分；上期缺失时按本期的 85% 估算
        fun plotScore(data: OrganRadarData?, previous: Boolean): Float {
            if (data == null) return 60f
            val current = data.labelScore ?: data.score ?: 60f
            if (!previous) return current
            return data.prevLabelScore ?: data.prevScore ?: (current * 0.85f)
        }

        fun dataPolygon(order: List<String>, items: List<OrganRadarData>, r: Float, c: Offset, previous: Boolean): Path {
            val path = Path()
            for (i in 0 until 5) {
                val name = order[i]
                val data = items.firstOrNull { it.name == name }
                // Scores are clamped to 0..100 before scaling by r. A score of 150 reaches the
                // outer ring, and -5 collapses to the center.
                val p = pointAt(c, min(max(plotScore(data, previous), 0f), 100f) / 100f * r, angleForIndex(i))
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            return path
        }

        // Four concentric pentagon rings mark 25%, 50%, 75% and 100% of the radius.
        listOf(0.25f, 0.5f, 0.75f, 1f).forEach { level ->
            val path = Path()
            for (i in 0 until 5) {
                val p = pointAt(center, radius * level, angleForIndex(i))
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            drawPath(path, gridColor, style = Stroke(width = 0.8f))
        }
        // Spokes run from the center to each outer vertex, along the same angles as the data
        // points.
        for (i in 0 until 5) {
            drawLine(gridColor, center, pointAt(center, radius, angleForIndex(i)), strokeWidth = 0.8f)
        }

        if (showPrevious) {
            if (hasPrevious) {
                // The previous polygon is drawn before the current one, so the current outline and
                // fill sit on top of it.
                val prevPath = dataPolygon(organOrder, organs, radius, center, true)
                drawPath(prevPath, ZhijiAccent.copy(alpha = 0.08f), style = Fill)
                drawPath(
                    prevPath,
                    ZhijiAccent.copy(alpha = 0.3f),
                    style = Stroke(width = 1.2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f), 0f)),
                )
            }
            val currentPath = dataPolygon(organOrder, organs, radius, center, false)
            drawPath(currentPath, ZhijiAccent.copy(alpha = 0.15f), style = Fill)
            drawPath(currentPath, ZhijiAccent, style = Stroke(width = 1.8f))
        }

        // These android.graphics.Paint objects exist because labels are drawn through the native
        // canvas. They are rebuilt on every draw pass.
        val labelPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = labelColor.toArgb()
            textSize = 11.sp.toPx()
        }
        val selectedPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = if (showPrevious) ZhijiAccent.toArgb() else mutedColor.toArgb()
            textSize = 11.sp.toPx()
            isFakeBoldText = true
        }
        val scorePaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = ZhijiAccent.toArgb()
            textSize = 9.sp.toPx()
            isFakeBoldText = true
        }

        for (i in 0 until 5) {
            val name = organOrder[i]
            val data = organs.firstOrNull { it.name == name }
            val angle = angleForIndex(i)
            val score = if (showPrevious) plotScore(data, false) else 0f
            // When showPrevious is true, the dot and score sit at the same clamped fraction as the
            // current polygon's vertex.
            val fraction = if (showPrevious) min(max(score, 0f), 100f) / 100f else 0.25f
            if (showPrevious) {
                drawCircle(zhijiRadarVertexColor(name), dotRadius, pointAt(center, radius * fraction, angle))
            }
            if (showPrevious && showScores) {
                // The score text sits 12 dp beyond the vertex on the same spoke, so it does not
                // cover the dot.
                val scorePos = pointAt(center, radius * fraction + 12.dp.toPx(), angle)
                val text = OrganRadarScore.formatScoreDisplay(data?.displayScore())
                // drawText takes the baseline as y. Adding a third of the text size shifts the
                // glyphs down, so they sit roughly centred on the computed point.
                drawContext.canvas.nativeCanvas.drawText(text, scorePos.x, scorePos.y + scorePaint.textSize / 3f, scorePaint)
            }
            // selectedIndex is compared with the organ's position in the organs list, not with its
            // position in organOrder.
            val organIndex = organs.indexOfFirst { it.name == name }
            val paint = if (showPrevious && organIndex == selectedIndex) selectedPaint else labelPaint
            val labelPos = pointAt(center, labelRadius, angle)
            // Organ names are drawn even when showPrevious is false, using the muted label color
            // in that case.
            drawContext.canvas.nativeCanvas.drawText(name, labelPos.x, labelPos.y + paint.textSize / 3f, paint)
        }
    }
}

/** 脏腑名称 → 颜色 */
fun zhijiOrganColor(name: String): Color = zhijiOrganIconSpec(name).second

/** 指标图标 → Vector 图标 */
fun zhijiMetricIconVector(icon: String): ImageVector = when (icon) {
    "thermometer" -> Icons.Filled.Thermostat
    "stress" -> Icons.Filled.Psychology
    "hrv" -> Icons.Filled.MonitorHeart
    "blood" -> Icons.Filled.WaterDrop
    "heart" -> Icons.Filled.Favorite
    "sleep" -> Icons.Filled.Bedtime
    "steps" -> Icons.Filled.DirectionsWalk
    else -> Icons.Filled.Circle
}
