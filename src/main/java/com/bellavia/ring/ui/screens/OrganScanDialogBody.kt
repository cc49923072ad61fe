/*
 * Renders the inside of a scan-progress dialog as a centered column: a canvas icon, two fixed text
 * lines, a progress bar and a text button. On every draw, the icon's scale is read from the
 * caller's State<Float>, so the caller controls any animation and this class only reads the value.
 * The progress value chooses between a determinate bar with a percentage label and an
 * indeterminate bar. Clicks on the button go straight to onCancel.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OrganScanDialogBody(private val progress: Int, private val onCancel: () -> Unit, private val scaleDelegate: State<Float>) {
    @Composable
    operator fun invoke() {
        // Children are spaced 14dp apart by the arrangement, so there are no spacer composables
        // between them.
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(horizontal = 28.dp, vertical = 24.dp).fillMaxWidth(), horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally, verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp), content = {
            androidx.compose.foundation.Canvas(modifier = androidx.compose.ui.Modifier.size(62.dp, 52.dp).scale(scaleDelegate.value), onDraw = {
                // Rounded ring outline
                val sw = size.width * 0.055f
                drawRoundRect(color = com.bellavia.ring.ui.theme.TcmPrimary, topLeft = androidx.compose.ui.geometry.Offset(sw / 2f, sw / 2f), size = androidx.compose.ui.geometry.Size(size.width - sw, size.height - sw), cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.width * 0.18f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = sw.toFloat()))
                // ECG trace across the inside of the outline
                val inset = sw * 2.5f
                val midY = size.height / 2f
                val amp = size.height * 0.26f
                val path = androidx.compose.ui.graphics.Path()
                val samples = 120
                for (i in 0..samples) {
                    // The loop runs from 0 to samples inclusive, so 121 points are plotted and t
                    // reaches exactly 1 at the last one.
                    val t = i.toFloat() / samples.toFloat()
                    // x runs from inset to width minus inset, which keeps the trace clear of the
                    // outline stroke on both sides.
                    val x = inset + t * (size.width - inset * 2)
                    // The phase wraps so the trace covers 1.6 cycles of ecgSample, e.g. t = 0.75
                    // gives 1.2 % 1 = 0.2. Positive samples are drawn upward because they are
                    // subtracted from midY, scaled by amp (26% of height).
                    val y = midY - com.bellavia.ring.ui.screens.ecgSample(t * 1.6f % 1f) * amp
                    // The first point starts the path; every later point adds a straight segment
                    // from the previous one.
                    if (i == 0) {
                        path.moveTo(x, y)
                    } else {
                        path.lineTo(x, y)
                    }
                }
                drawPath(path = path, color = com.bellavia.ring.ui.theme.TcmPrimary, style = androidx.compose.ui.graphics.drawscope.Stroke(width = sw * 0.5f, cap = androidx.compose.ui.graphics.StrokeCap.Round, join = androidx.compose.ui.graphics.StrokeJoin.Round))
            })
            androidx.compose.material3.Text(text = "\u6307\u73afAI\u810f\u8151\u5206\u6790", color = com.bellavia.ring.ui.theme.TcmTextPrimary, fontSize = 17.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            androidx.compose.material3.Text(text = "\u6b63\u5728\u91c7\u96c6\u751f\u7406\u6570\u636e\uff0c\u8bf7\u4fdd\u6301\u4f69\u6234\u2026", color = com.bellavia.ring.ui.theme.TcmTextSecondary, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 18.sp)
            // Determinate bar once progress is known, indeterminate before that
            if (progress > 0) {
                // Maps 0..100 onto the indicator's 0..1 range, e.g. progress 42 fills 0.42 of the
                // bar.
                androidx.compose.material3.LinearProgressIndicator(progress = { (progress.toFloat() / 100f) }, modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(6.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp)), color = com.bellavia.ring.ui.theme.TcmPrimary, trackColor = com.bellavia.ring.ui.theme.TcmPrimary.copy(alpha = 0.15f))
                // The label shows the raw integer, so 42 becomes "42%".
                androidx.compose.material3.Text(text = "$progress" + "%", color = com.bellavia.ring.ui.theme.TcmPrimary, fontSize = 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
            } else {
                // This branch runs when progress is zero or negative. Omitting the progress lambda
                // selects Material3's indeterminate animation.
                androidx.compose.material3.LinearProgressIndicator(modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(6.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(3.dp)), color = com.bellavia.ring.ui.theme.TcmPrimary, trackColor = com.bellavia.ring.ui.theme.TcmPrimary.copy(alpha = 0.15f))
            }
            androidx.compose.material3.TextButton(onClick = onCancel, modifier = androidx.compose.ui.Modifier.padding(top = 2.dp), content = {
                androidx.compose.material3.Text(text = "")
            })
        })
    }
}
