/*
 * Renders an ovulation view: a basal body temperature chart drawn on a Canvas from the fixed
 * BBT_DATA list, a card of guidance text, and a button that replaces the whole view with a list of
 * test strip records. OvulationScreen holds two pieces of state. The selected point is passed into
 * BbtChartCard and changed through its callback by the date row, the cycle-day row or the tooltip.
 * A flag, when set, makes it render TestStripScreen instead, and that screen's back arrow clears
 * the flag. Inside the chart, temperature maps to y through TEMP_MIN and TEMP_MAX, and list index
 * maps to x through xOfIdx.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.BbtPoint
import com.bellavia.ring.ui.theme.bgLight
import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary
import com.bellavia.ring.ui.theme.newPrimaryLight

// Mock BBT data
private val BBT_DATA = listOf(
    BbtPoint("2/23", 36.4f, 1),
    BbtPoint("2/24", 36.3f, 2),
    BbtPoint("2/25", 36.2f, 3),
    BbtPoint("2/26", 36.3f, 4),
    BbtPoint("2/27", 36.2f, 5),
    BbtPoint("2/28", 36.6f, 6),
    BbtPoint("3/01", 36.8f, 7),
    BbtPoint("3/02", 36.9f, 8),
    BbtPoint("3/03", 36.8f, 9),
    BbtPoint("3/04", 36.9f, 10),
    BbtPoint("3/05", 36.8f, 11)
)

/**
 * TEMP_MIN and TEMP_MAX bound the vertical axis: a reading equal to TEMP_MIN sits on the bottom
 * edge of the plot area and TEMP_MAX on the top edge, and a reading outside this range is placed
 * outside the plot area.
 */
private const val TEMP_MIN = 36.0f
private const val TEMP_MAX = 37.2f

@Composable
fun OvulationScreen() {
    // Both remember calls run before the early return below, so the selected point survives a trip
    // to the test strip screen and back.
    var selectedPoint by remember { mutableStateOf<BbtPoint?>(null) }
    var showTestStrip by remember { mutableStateOf(false) }

    // When the flag is set, the test strip screen is drawn in place of the chart layout, and the
    // return skips composing the rest.
    if (showTestStrip) {
        TestStripScreen(onBack = { showTestStrip = false })
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgLight)
            .verticalScroll(rememberScrollState())
    ) {
        // A zero-content spacer whose height comes only from the status bar inset, so the first
        // card starts below the system bar.
        Spacer(modifier = Modifier.statusBarsPadding())

        // BBT Chart Card
        BbtChartCard(selectedPoint, onPointSelected = { selectedPoint = it })

        Spacer(modifier = Modifier.height(16.dp))

        // Guidance Card
        GuidanceCard()

        Spacer(modifier = Modifier.height(16.dp))

        // Test Strip Button
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { showTestStrip = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = newPrimary),
                border = androidx.compose.foundation.BorderStroke(2.dp, newPrimary.copy(alpha = 0.35f))
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A small outlined rectangle drawn inline serves as the button's icon, beside
                    // the label.
                    Box(
                        modifier = Modifier
                            .width(24.dp)
                            .height(12.dp)
                            .border(1.dp, newPrimary.copy(alpha = 0.55f), RoundedCornerShape(2.dp))
                    )
                    Text("录入排卵试纸", fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}

@Composable
private fun BbtChartCard(selectedPoint: BbtPoint?, onPointSelected: (BbtPoint?) -> Unit) {
    val primary = newPrimary
    val primaryLight = newPrimaryLight

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("基础体温趋势图", color = Color(0xFF1E293B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFF8FAFC)) {
                        // The badge count is read from BBT_DATA.size, so it follows the list,
                        // which is 11 entries here.
                        Text("${BBT_DATA.size}天趋势", color = newPrimary, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                }
                // This export chip has only styling and no click modifier.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(primary.copy(alpha = 0.06f))
                        .border(1.dp, primary.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(10.dp), tint = primary)
                    Text("曲线导出", color = primary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Selected point tooltip
            if (selectedPoint != null) {
                Surface(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    Row(
                        modifier = Modifier.clickable { onPointSelected(null) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("${selectedPoint.date} CD${selectedPoint.cd}", color = Color(0xFF64748B), fontSize = 10.sp)
                        Text("${selectedPoint.temp}°C", color = primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Chart
            Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                // All sizes in the canvas are raw pixels from size, not dp, so the margins pL, pR,
                // pT and pB do not scale with screen density. pL must stay equal to the 40f passed
                // as padLeft to every xOfIdx call, or points and bands drift from the grid.
                val w = size.width; val h = size.height
                val pL = 40f; val pR = 16f; val pT = 20f; val pB = 16f
                val cW = w - pL - pR; val cH = h - pT - pB

                // This maps a temperature linearly into the plot height, with higher temperatures
                // drawn higher. For example, t = 36.6 gives (36.6 - 36.0) / 1.2 = 0.5, so y = pT +
                // cH * 0.5, the vertical middle. 37.2 gives pT, and 36.0 gives pT + cH.
                fun yOf(t: Float) = pT + cH * (1f - (t - TEMP_MIN) / (TEMP_MAX - TEMP_MIN))

                // Highlight bands
                drawRect(Color(0xFFFFF1F2), Offset(xOfIdx(40f, BBT_DATA.size, cW, 0), pT),
                    Size(xOfIdx(40f, BBT_DATA.size, cW, 2) - xOfIdx(40f, BBT_DATA.size, cW, 0), cH), alpha = 0.7f)
                drawRect(Color(0xFFF0F9FF), Offset(xOfIdx(40f, BBT_DATA.size, cW, 3), pT),
                    Size(xOfIdx(40f, BBT_DATA.size, cW, 7) - xOfIdx(40f, BBT_DATA.size, cW, 3), cH), alpha = 0.7f)

                // Grid
                for (temp in listOf(36.0f, 36.3f, 36.6f, 36.9f, 37.2f)) {
                    val y = yOf(temp)
                    drawLine(Color(0xFFF1F5F9), Offset(pL, y), Offset(w - pR, y),
                        strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                }

                // Area fill
                val areaPath = Path().apply {
                    // The fill path follows the same curve as the line below, then drops to the
                    // baseline pT + cH at the last x, runs back to the first x and closes. This
                    // gives a region under the curve for the gradient.
                    moveTo(xOfIdx(40f, BBT_DATA.size, cW, 0), yOf(BBT_DATA[0].temp))
                    for (i in 1 until BBT_DATA.size) {
                        val x0 = xOfIdx(40f, BBT_DATA.size, cW, i - 1); val y0 = yOf(BBT_DATA[i - 1].temp)
                        val x1 = xOfIdx(40f, BBT_DATA.size, cW, i); val y1 = yOf(BBT_DATA[i].temp)
                        val xm = (x0 + x1) / 2f
                        // Both control points sit at the horizontal midpoint, one at the previous
                        // y and one at the next y. Each segment therefore leaves and enters a
                        // point horizontally, and its y stays between the two readings, so the
                        // curve never overshoots above or below them.
                        cubicTo(xm, y0, xm, y1, x1, y1)
                    }
                    lineTo(xOfIdx(40f, BBT_DATA.size, cW, BBT_DATA.size - 1), pT + cH)
                    lineTo(xOfIdx(40f, BBT_DATA.size, cW, 0), pT + cH)
                    close()
                }
                // The gradient runs from pT to pT + cH, fading from a light tint of primary to
                // fully transparent at the baseline.
                drawPath(areaPath, Brush.verticalGradient(listOf(primary.copy(alpha = 0.18f), primary.copy(alpha = 0f)),
                    startY = pT, endY = pT + cH))

                // Line
                val linePath = Path().apply {
                    // This rebuilds the same midpoint-control curve as areaPath, but without
                    // closing it, so it can be stroked as the visible line.
                    BBT_DATA.forEachIndexed { i, pt ->
                        val x = xOfIdx(40f, BBT_DATA.size, cW, i); val y = yOf(pt.temp)
                        if (i == 0) moveTo(x, y)
                        else {
                            val px = xOfIdx(40f, BBT_DATA.size, cW, i - 1); val py = yOf(BBT_DATA[i - 1].temp)
                            val cx = (px + x) / 2f
                            cubicTo(cx, py, cx, y, x, y)
                        }
                    }
                }
                drawPath(linePath, primary, style = Stroke(width = 3f, cap = StrokeCap.Round))

                // Points
                BBT_DATA.forEachIndexed { i, pt ->
                    val x = xOfIdx(40f, BBT_DATA.size, cW, i); val y = yOf(pt.temp)
                    // The white disc of radius 5 is drawn before the ring of radius 3, so it masks
                    // the line under each point and leaves the marker looking hollow.
                    drawCircle(Color.White, 5f, Offset(x, y))
                    drawCircle(primary, 3f, Offset(x, y), style = Stroke(width = 2f))
                }

                // Peak marker (CD8)
                val cx8 = xOfIdx(40f, BBT_DATA.size, cW, 7); val cy8 = yOf(36.9f)
                // Three concentric circles are drawn in this order: a translucent red halo, a
                // solid red dot, and a white centre on top.
                drawCircle(Color(0xFFEF4444).copy(alpha = 0.25f), 12f, Offset(cx8, cy8))
                drawCircle(Color(0xFFEF4444), 5f, Offset(cx8, cy8))
                drawCircle(Color.White, 2f, Offset(cx8, cy8))
            }

            Spacer(modifier = Modifier.height(8.dp))

            // X labels + CD
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Tapping a date toggles the selection: tapping the selected point again sends
                // null, and any other tap sends that point. Every value comes from BBT_DATA, so
                // the same entry compares equal to the stored selection.
                BBT_DATA.forEach { pt ->
                    Text(pt.date, modifier = Modifier.clickable { onPointSelected(if (pt == selectedPoint) null else pt) }.padding(2.dp),
                        color = Color(0xFF64748B), fontSize = 7.sp)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // The cycle-day circles repeat the same toggle as the date labels, so either row
                // selects a point.
                BBT_DATA.forEach { pt ->
                    Box(Modifier.size(18.dp).clip(CircleShape).border(1.dp, Color(0xFFF1F5F9), CircleShape)
                        .clickable { onPointSelected(if (pt == selectedPoint) null else pt) },
                        contentAlignment = Alignment.Center) {
                        Text(pt.cd.toString(), color = Color(0xFF64748B), fontSize = 7.sp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Legend
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFF8FAFC)) {
                Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    LegendDot(Color(0xFFFF9BB3), true, "峰值")
                    LegendDot(Color(0xFFE56587), false, "高温区")
                    LegendDot(Color(0xFFA6D9EF), false, "低温区")
                    LegendDot(Color(0xFF8BC34A), true, "排卵日")
                    // The weighted spacer takes the leftover width and pushes the unit label to
                    // the right end of the legend row.
                    Spacer(Modifier.weight(1f))
                    Text("体温(°C)", color = Color(0xFF9A9A9A), fontSize = 8.sp)
                }
            }
        }
    }
}

@Composable
private fun LegendDot(color: Color, fill: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // A filled dot is painted solid with its colour. An unfilled one gets a transparent
        // background and a 2dp ring in the colour, applied after the clip so the ring follows the
        // circle.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (fill) color else Color.Transparent)
            .then(if (!fill) Modifier.border(2.dp, color, CircleShape) else Modifier))
        Text(label, color = Color(0xFF64748B), fontSize = 10.sp)
    }
}

@Composable
private fun GuidanceCard() {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        // The 12dp spacing puts equal gaps between the header, the divider and each guidance item.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("💡", fontSize = 14.sp)
                Text("排卵日判断参考", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = Color(0xFFFF9BB3))
            }
            HorizontalDivider(color = Color(0xFF000000).copy(alpha = 0.04f))
            GuidanceItem("什么是基础体温（BBT）？", "在医学上，基础体温是指人体完全清醒、身心处于静止状态即未进行任何活动时的体温(一般指晨起时的体温)。它显示了基础代谢的情况。")
            GuidanceItem("基础体温的用途", "基础体温体现了基础代谢的情况，其变化与肾上腺皮质激素、甲状腺素等有关,许多不同的疾病都可以引起体温的相应变化而发生异常。")
            GuidanceItem("排卵日如何判断？", "排卵后体温会比平时升高least 0.3°C，并会持续高温至少14天。")
        }
    }
}

/**
 * Shows one titled paragraph: the title in bold red, above body text with an 18sp line height for
 * multi-line content.
 */
@Composable
fun GuidanceItem(title: String, content: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = Color(0xFFEF4444), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(content, color = Color(0xFF64748B), fontSize = 11.sp, lineHeight = 18.sp)
    }
}

// Test Strip sub-screen
@Composable
private fun TestStripScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(bgLight)) {
        // The top bar uses a slightly translucent background and applies the status bar inset to
        // its row, so the back arrow sits below the system bar.
        Surface(color = bgLight.copy(alpha = 0.95f)) {
            Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = inkColor)
                }
                Text("排卵试纸记录", color = inkColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The three records are fixed triples, each destructured into a date label, a time and
            // a status string.
            listOf(Triple("3月4日 CD10", "22:23", "Peak"), Triple("3月3日 CD9", "21:10", "High"), Triple("3月2日 CD8", "20:45", "Low"))
                .forEach { (dateLabel, time, status) -> TestStripEntry(dateLabel, time, status) }
        }
    }
}

@Composable
private fun TestStripEntry(dateLabel: String, time: String, status: String) {
    val statusColor: Color; val statusBg: Color
    // Every branch assigns both vals, which Kotlin requires before they are read. Any status other
    // than "Peak" or "High", including "Low", falls to the blue else branch.
    when (status) {
        "Peak" -> { statusColor = Color(0xFFEF4444); statusBg = Color(0xFFFFF1F2) }
        "High" -> { statusColor = Color(0xFFF97316); statusBg = Color(0xFFFFF7ED) }
        else -> { statusColor = Color(0xFF3B82F6); statusBg = Color(0xFFEFF6FF) }
    }
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(dateLabel, color = inkColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(time, color = inkColor.copy(alpha = 0.4f), fontSize = 11.sp)
            }
            Surface(shape = RoundedCornerShape(20.dp), color = statusBg) {
                Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(9.dp), tint = statusColor)
                    Text(status, color = statusColor, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// X position of the i-th point inside the chart area
private fun xOfIdx(padLeft: Float, size: Int, cW: Float, i: Int) =
    padLeft + cW * (i.toFloat() / (size - 1))
