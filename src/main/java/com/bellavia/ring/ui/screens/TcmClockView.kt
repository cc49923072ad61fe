/*
 * Draws a twelve-shichen dial on a Compose Canvas and refreshes it from the system clock once a
 * minute. TcmClockView keeps hour and minute in Compose int state, gets the highlighted segment
 * from tcmCurrentShichenIndex, and passes all three to drawTcmDial on each redraw. drawTcmDial
 * paints back to front: background disk, twelve banded sectors, ring outlines, 24 ticks with
 * labels, text along each sector's arc, the central decoration, then the hands and hub, so later
 * layers cover earlier ones. The helpers mix Compose drawing calls with Android Path, Paint and
 * native-canvas text. All angles use screen coordinates, where degrees grow clockwise from the 3
 * o'clock direction.
 */
package com.bellavia.ring.ui.screens

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.TCM_SHICHEN_LIST
import com.bellavia.ring.data.tcmCurrentShichenIndex
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * 经典中式十二时辰表盘。
 *
 * 指针位置用 [tcmTimeToClockAngleDeg]，时针和分针按完整时间连续更新。
 */
@Composable
fun TcmClockView(size: Dp = 300.dp) {
    // Held in remembered state so the values survive recomposition; writing them from the loop
    // below invalidates the readers and makes the Canvas redraw.
    val currentHour = remember { mutableIntStateOf(LocalTime.now().hour) }
    val currentMinute = remember { mutableIntStateOf(LocalTime.now().minute) }

    // Keyed on Unit, the loop starts once when the view enters composition and is cancelled when
    // it leaves; it waits before reading the time, so updates come every 60 seconds from start
    // rather than on wall-clock minute boundaries.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            val now = LocalTime.now()
            currentHour.intValue = now.hour
            currentMinute.intValue = now.minute
        }
    }
    // Derived from the hour only, so the highlighted segment can change only when the loop writes
    // a new hour.
    val activeIndex = tcmCurrentShichenIndex(currentHour.intValue)

    Canvas(modifier = Modifier.size(size)) {
        drawTcmDial(this, activeIndex, currentHour.intValue, currentMinute.intValue)
    }
}

/**
 * Paints the whole dial into the given DrawScope; hour and minute drive only the two hands, while
 * activeIndex picks which of the 12 sectors gets the active fills and text colors. Every size is a
 * fraction of outerRadius, so the dial scales with the Canvas.
 */
private fun drawTcmDial(
    drawScope: DrawScope,
    activeIndex: Int,
    hour: Int,
    minute: Int
) {
    val cx = drawScope.size.width / 2f
    val cy = drawScope.size.height / 2f
    // Fitting the smaller half-dimension keeps a full circle on a non-square Canvas, and the 2 px
    // left free leaves room for the outer rim stroke.
    val outerRadius = minOf(cx, cy) - 2f

    // 所有半径都按外圆半径的固定比例计算
    val hourTickOuterR = outerRadius * 0.972f
    val hourTextR = outerRadius * 0.924f
    // From the outside in, ticks and hour labels sit beyond 0.882, the outer band from 0.706 to
    // 0.882 carries meridian text, a bare gap runs down to 0.692, and the inner band from 0.472 to
    // 0.692 carries name and advice text.
    val centerDiskOuterR = outerRadius * 0.882f
    val charInnerDiskOuterR = outerRadius * 0.706f
    val charMeridianR = outerRadius * 0.795f
    val charInnerDiskInnerR = outerRadius * 0.692f
    val centerDiskInnerR = outerRadius * 0.472f
    val charNameR = outerRadius * 0.632f
    val charAdviceR = outerRadius * 0.548f
    val centralDecoOuterR = outerRadius * 0.452f
    val centralDecoInnerR = outerRadius * 0.43f

    val dateBgColor = Color(0xFFFAF7F2)
    val seriesRingFillActive = Color(0xFFE2C98A)
    val seriesRingFillIdle = Color(0xFFF0E6D0)
    val timeRingFillActive = Color(0xFFCBB06A)
    val timeRingFillIdle = Color(0xFFFBF3E4)
    val dateDividerColor = Color(0xFFAF9168)
    val outerEdgeColor = Color(0xFFCAAF88)
    val hourTextColor = Color(0xFF5A4530)

    // Base fill under everything; the 1° gaps between sectors and the gap between the bands let
    // this color show through as separators.
    drawScope.drawCircle(dateBgColor, outerRadius, Offset(cx, cy))

    for (i in 0 until 12) {
        // Sector i spans 30° starting 15° before the top, so sector 0 covers −105° to −75° and is
        // centred straight up at −90°, while i = 3 is centred at 0°, the 3 o'clock direction.
        val startDeg = -90f - 360f / 24f + i * 30f
        val isActive = i == activeIndex

        // Both bands are inset by 0.5° and swept 29°, which leaves a 1° gap at each boundary; only
        // the sector equal to activeIndex gets the darker fill.
        drawArcSector(
            drawScope, cx, cy,
            innerRadius = charInnerDiskOuterR,
            outerRadius = centerDiskOuterR,
            startDeg = startDeg + 0.5f,
            sweepDeg = 29f,
            color = if (isActive) seriesRingFillActive else seriesRingFillIdle
        )
        drawArcSector(
            drawScope, cx, cy,
            innerRadius = centerDiskInnerR,
            outerRadius = charInnerDiskInnerR,
            startDeg = startDeg + 0.5f,
            sweepDeg = 29f,
            color = if (isActive) timeRingFillActive else timeRingFillIdle
        )
        // Solid wedge inside the inner band, filled with the background color; twelve 30° wedges
        // cover the full circle.
        drawArcSector(
            drawScope, cx, cy,
            innerRadius = 0f,
            outerRadius = centerDiskInnerR,
            startDeg = startDeg,
            sweepDeg = 30f,
            color = dateBgColor
        )

        // Divider on the sector's start edge, spanning both bands from the inner band's inner edge
        // to the outer band's outer edge, drawn over the 1° gap.
        val lineAngle = toRadF(startDeg).toDouble()
        drawScope.drawLine(
            color = outerEdgeColor,
            start = Offset(
                cx + cos(lineAngle).toFloat() * centerDiskInnerR,
                cy + sin(lineAngle).toFloat() * centerDiskInnerR
            ),
            end = Offset(
                cx + cos(lineAngle).toFloat() * centerDiskOuterR,
                cy + sin(lineAngle).toFloat() * centerDiskOuterR
            ),
            strokeWidth = 0.7f
        )
    }

    drawCircleOutline(drawScope, cx, cy, centerDiskOuterR, dateDividerColor, strokeWidth = 1.4f)
    drawCircleOutline(drawScope, cx, cy, charInnerDiskOuterR, dateDividerColor, strokeWidth = 0.8f)
    drawCircleOutline(drawScope, cx, cy, charInnerDiskInnerR, dateDividerColor, strokeWidth = 0.8f)
    drawCircleOutline(drawScope, cx, cy, centerDiskInnerR, dateDividerColor, strokeWidth = 0.8f)

    val hourFontSizePx = 0.058f * outerRadius
    // 刻度线：零点、偶数小时加长加粗，其余小时刻度线较短
    for (i in 0 until 24) {
        // Ticks are 15° apart starting at −105°, so even i falls on sector start edges and i = 1
        // lands straight up at −90°; that gives 13 major ticks, the 12 even ones plus i = 1.
        val deg = -90f - 360f / 24f + i * (360f / 24f)
        val rad = toRadF(deg).toDouble()
        val isMajor = i % 2 == 0 || i == 1 // 偶数序号刻度和 0 点刻度
        val lineLen = (if (isMajor) 0.052f else 0.026f) * outerRadius
        val lineColor = Color(0xFF6B5040)
        drawScope.drawLine(
            color = lineColor,
            start = Offset(
                cx + cos(rad).toFloat() * (hourTickOuterR - lineLen),
                cy + sin(rad).toFloat() * (hourTickOuterR - lineLen)
            ),
            end = Offset(
                cx + cos(rad).toFloat() * hourTickOuterR,
                cy + sin(rad).toFloat() * hourTickOuterR
            ),
            strokeWidth = if (isMajor) 1.5f else 0.8f,
            cap = StrokeCap.Round
        )
        // 只给主刻度加数字：0 点和各时辰的起始时刻
        if (i % 2 == 0 || i == 1) {
            // Tick 2k shows TCM_SHICHEN_LIST[k].startHour at sector k's start edge (i = 6 uses
            // entry 3), while the top tick i = 1 gets the literal "0".
            val label = if (i == 1) "0" else TCM_SHICHEN_LIST[i / 2].startHour.toString()
            drawTextCentered(
                drawScope, label,
                x = cx + cos(rad).toFloat() * hourTextR,
                y = cy + sin(rad).toFloat() * hourTextR,
                textSizePx = hourFontSizePx,
                color = hourTextColor,
                bold = false
            )
        }
    }

    // 沿扇形弧线一个字一个字排列（横切逻辑），每个字旋到切线方向（方向决定可读性在 drawCharsOnArc 里处理）
    val meridianFontSize = 0.07f * outerRadius
    val nameFontSize = outerRadius * 0.063f
    val adviceFontSize = outerRadius * 0.046f

    for (i in 0 until 12) {
        val series = TCM_SHICHEN_LIST[i]
        // Sector midpoint: −105 + 30i + 15 = −90 + 30i, so i = 0 gives −90 (top) and i = 6 gives
        // 90 (bottom); this degree value also drives the bottom-half test and the rotation in
        // drawCharsOnArc.
        val centerDeg = (-90.0 - 360.0 / 24.0 + i * 30.0) + 180.0 / 12.0 // 该时辰弧线中点
        val isActive = i == activeIndex

        drawCharsOnArc(drawScope, cx, cy, charMeridianR, centerDeg, series.meridian, meridianFontSize,
            if (isActive) Color(0xFF6B2E0A) else Color(0xFF4A3222), bold = isActive)
        drawCharsOnArc(drawScope, cx, cy, charNameR, centerDeg, series.name, nameFontSize,
            if (isActive) Color(0xFF6B2E0A) else Color(0xFF5C3A20), bold = isActive)
        drawCharsOnArc(drawScope, cx, cy, charAdviceR, centerDeg, series.advice, adviceFontSize,
            if (isActive) Color(0xFF9A4010) else Color(0xFF8A6048), bold = false)
    }

    // Drawn after the text and before the hands, so the hands lie on top of it.
    drawCentreDecoration(drawScope, cx, cy, centralDecoOuterR, centralDecoInnerR)

    // 时针
    val hour12Angle = tcmTimeToClockAngleDeg(hour, minute).toFloat()
    // tcmTimeToClockAngleDeg maps the full 24 hours onto one turn, so this hand goes round once a
    // day on the 24-tick ring; 6:30 gives 390 × 0.25 − 90 = 7.5°.
    val hourHandAngleRad = toRadF(hour12Angle).toDouble()
    val hourHandLen = centralDecoInnerR * 0.78f
    val hourHandTail = 0.14f * hourHandLen
    drawScope.drawLine(
        color = Color(0xFF3C2510),
        start = Offset(
            cx - cos(hourHandAngleRad).toFloat() * hourHandTail,
            cy - sin(hourHandAngleRad).toFloat() * hourHandTail
        ),
        end = Offset(
            cx + cos(hourHandAngleRad).toFloat() * hourHandLen,
            cy + sin(hourHandAngleRad).toFloat() * hourHandLen
        ),
        strokeWidth = 3.5f,
        cap = StrokeCap.Round
    )

    // 分针
    val minuteAngleDegExact = minute * (360.0 / 60.0) - 90.0
    // Standard 60-minute face at 6° per minute with 0 at the top, so minute 15 gives 0° and points
    // right; the hand moves in whole-minute steps because only the integer minute is passed in.
    val minuteHandAngleRad = toRadF(minuteAngleDegExact.toFloat()).toDouble()
    val minuteHandLen = centralDecoInnerR * 0.92f
    val minuteHandTail = 0.1f * minuteHandLen
    drawScope.drawLine(
        color = Color(0xFF7A5028),
        start = Offset(
            cx - cos(minuteHandAngleRad).toFloat() * minuteHandTail,
            cy - sin(minuteHandAngleRad).toFloat() * minuteHandTail
        ),
        end = Offset(
            cx + cos(minuteHandAngleRad).toFloat() * minuteHandLen,
            cy + sin(minuteHandAngleRad).toFloat() * minuteHandLen
        ),
        strokeWidth = 2.2f,
        cap = StrokeCap.Round
    )

    // Hub: a gold disk with a smaller dark disk on top, covering the point where both hand tails
    // cross.
    drawScope.drawCircle(Color(0xFFD4A843), radius = 5.5f, center = Offset(cx, cy))
    drawScope.drawCircle(Color(0xFF3C2510), radius = 3f, center = Offset(cx, cy))

    // Drawn last, so the rim lies over every other layer; half of its 2.5 px width falls outside
    // outerRadius, inside the 2 px margin.
    drawCircleOutline(drawScope, cx, cy, outerRadius, Color(0xFF4A3222), strokeWidth = 2.5f)
}

// 一段圆环扇形(donut band)；innerRadius 为 0 时画实心扇形
private fun drawArcSector(
    drawScope: DrawScope,
    cx: Float,
    cy: Float,
    innerRadius: Float,
    outerRadius: Float,
    startDeg: Float,
    sweepDeg: Float,
    color: Color
) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.color = color.toArgb()
        style = Paint.Style.FILL
    }
    val path = Path()
    val outerRect = RectF(
        cx - outerRadius, cy - outerRadius,
        cx + outerRadius, cy + outerRadius
    )
    if (innerRadius > 0f) {
        val innerRect = RectF(
            cx - innerRadius, cy - innerRadius,
            cx + innerRadius, cy + innerRadius
        )
        // Android arc angles are degrees clockwise from 3 o'clock, matching the trig used
        // elsewhere. The outer arc runs forward, then the inner arc runs backward from the end
        // angle, and arcTo's connecting line joins them so that close() seals the band.
        path.arcTo(outerRect, startDeg, sweepDeg)
        path.arcTo(innerRect, startDeg + sweepDeg, -sweepDeg)
    } else {
        // 中心填充扇形(不是环带)
        path.moveTo(cx, cy)
        // Moving to the centre first and then closing after the arc makes a pie slice instead of a
        // band.
        path.arcTo(outerRect, startDeg, sweepDeg)
    }
    path.close()
    // Goes through the native canvas because the shape is an android.graphics.Path drawn with an
    // Android Paint.
    drawScope.drawContext.canvas.nativeCanvas.drawPath(path, paint)
}

private fun drawCircleOutline(
    drawScope: DrawScope,
    cx: Float,
    cy: Float,
    radius: Float,
    color: Color,
    strokeWidth: Float
) {
    drawScope.drawCircle(
        color = color,
        radius = radius,
        center = Offset(cx, cy),
        style = Stroke(width = strokeWidth)
    )
}

/**
 * Centres text on (x, y): Align.CENTER handles the horizontal and a shifted baseline handles the
 * vertical.
 */
private fun drawTextCentered(
    drawScope: DrawScope,
    text: String,
    x: Float,
    y: Float,
    textSizePx: Float,
    color: Color,
    bold: Boolean
) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.textSize = textSizePx
        this.color = color.toArgb()
        textAlign = Paint.Align.CENTER
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    val metrics = paint.fontMetrics
    // Ascent is negative and descent positive, so ascent −10 and descent 3 put the baseline at y +
    // 3.5, which centres the ascent-to-descent span on y.
    val baseline = y - (metrics.ascent + metrics.descent) / 2f
    drawScope.drawContext.canvas.nativeCanvas.drawText(text, x, baseline, paint)
}

// 沿圆周一个字一个字排，每个字旋到切线方向排列(不是车轮式辐射)。
// 判定：角度在 (0, 180) 之间时(表盘下半部分)，字串反向排列，避免倒字
private fun drawCharsOnArc(
    drawScope: DrawScope,
    cx: Float,
    cy: Float,
    radius: Float,
    centerDeg: Double,
    text: String,
    fontSizePx: Float,
    color: Color,
    bold: Boolean
) {
    // An empty string draws nothing and returns before any Paint is built.
    if (text.isEmpty()) return
    // 等弧长间隔：每个字占 fontSize 的固定弧长
    val totalArcLen = fontSizePx.toDouble() * text.length
    val centerArc = toRadD(centerDeg) // 弧线中点对应的弧度
    // Each character gets a slot of fontSizePx / radius radians, and the first centre sits half a
    // slot in, which centres the group on centerArc. With font 10, radius 100 and 3 characters,
    // arcStart = centre − 0.15 + 0.05 = centre − 0.1, so the centres fall at −0.1, 0 and +0.1 rad.
    val arcStart = centerArc - (totalArcLen / radius) / 2.0 + fontSizePx / (2.0 * radius)

    // Below the centre, increasing angle runs right to left on screen, so reversing the string
    // keeps left-to-right reading once the glyphs are upright. With midpoints −90 + 30i this
    // applies to i = 4 to 8, while 0 and 180 themselves are not reversed.
    val isBottomHalf = centerDeg > 0 && centerDeg < 180
    val orderedText = if (isBottomHalf) text.reversed() else text

    // One rotation for the whole group, taken from the midpoint, so every character shares the
    // same tilt instead of following its own point on the arc.
    val groupRotation = tangentialReadableRotation(centerDeg).toFloat()

    val paint = Paint().apply {
        isAntiAlias = true
        this.textSize = fontSizePx
        this.color = color.toArgb()
        textAlign = Paint.Align.CENTER
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    val metrics = paint.fontMetrics
    val baselineOffset = -(metrics.ascent + metrics.descent) / 2f

    val canvas = drawScope.drawContext.canvas.nativeCanvas
    for (i in orderedText.indices) {
        val charAngle = arcStart + (i * fontSizePx.toDouble() / radius)
        val px = cx + cos(charAngle).toFloat() * radius
        val py = cy + sin(charAngle).toFloat() * radius
        // save and restore limit each translate and rotate to one character, so the next one
        // starts from the untransformed canvas.
        canvas.save()
        canvas.translate(px, py)
        canvas.rotate(groupRotation)
        canvas.drawText(orderedText[i].toString(), 0f, baselineOffset, paint)
        canvas.restore()
    }
}

// 中央圆形装饰，固定叠放在时钟几何中心
private fun drawCentreDecoration(
    drawScope: DrawScope,
    cx: Float,
    cy: Float,
    outerRadius: Float,
    innerRadius: Float
) {
    drawScope.drawCircle(Color(0xFFF6EDD8), radius = outerRadius, center = Offset(cx, cy))
    drawCircleOutline(drawScope, cx, cy, outerRadius, Color(0xFFAF9168), strokeWidth = 1f)
    drawScope.drawCircle(Color(0xFFFCF8F0), radius = innerRadius, center = Offset(cx, cy))
    // Twelve spokes 30° apart from the top; those with i divisible by 3 (top, right, bottom, left)
    // are longer. All start at a quarter of innerRadius, which leaves the centre free.
    for (i in 0 until 12) {
        val deg = -90f + i * 30f
        val rad = toRadF(deg).toDouble()
        val isQuarter = i % 3 == 0
        val lineStart = 0.25f * innerRadius
        val lineEnd = lineStart + if (isQuarter) outerRadius * 0.3f else outerRadius * 0.16f
        drawScope.drawLine(
            color = Color(0xFFA07048),
            start = Offset(cx + cos(rad).toFloat() * lineStart, cy + sin(rad).toFloat() * lineStart),
            end = Offset(cx + cos(rad).toFloat() * lineEnd, cy + sin(rad).toFloat() * lineEnd),
            strokeWidth = 0.9f
        )
    }
}

/**
 * Turns a radial angle into a text rotation in [−90, 90] degrees, so glyphs follow the tangent but
 * are never upside down. Adding 90 gives the tangent, the next steps bring it into (−180, 180],
 * and the last two fold by 180°. For example, centerDeg −90 gives 0, 90 gives 180 folded to 0, 30
 * gives 120 folded to −60, and 0 gives 90, which is kept.
 */
private fun tangentialReadableRotation(centerDeg: Double): Double {
    // 切线方向，并按圆向右阅读规则调整
    var rotation = (centerDeg + 90.0) % 360.0
    // Kotlin's % keeps the sign of the dividend, so a negative sum stays negative and needs this
    // shift.
    if (rotation < 0) rotation += 360.0

    // 更接近圆向右阅读方向的旋转结果落在 [-90,90]
    if (rotation > 180.0) rotation -= 360.0
    if (rotation > 90.0) rotation -= 180.0
    if (rotation < -90.0) rotation += 180.0
    return rotation
}

// 24 小时制映射到表盘 360 度：0点在正上方(12点)，往右顺时针转，每半小时 7.5 度。
// 数学坐标系里 0 度指向右(3点方向)、顺时针为正，所以整体再减 90 度让 0 点落到正上方。
private fun tcmTimeToClockAngleDeg(hour: Int, minute: Int): Double {
    // Example: 13:20 is 800 minutes, and 800 × 0.25 − 90 = 110°, just past straight down, while
    // 0:00 gives −90, straight up.
    val totalMinutes = hour * 60 + minute
    return totalMinutes * 0.25 - 90.0
}


private fun toRadF(degrees: Float): Float =
    (degrees * PI.toFloat() / 180f)

private fun toRadD(degrees: Double): Double =
    degrees * PI / 180.0
