/*
 * Renders the body of a metric help dialog as a composable function object. It shows a header row
 * with a title and a close button, then the metric's help text in a scroll area with a height cap.
 * The dialog's visibility flag and the scroll position are state objects passed in by the caller.
 * This class only reads the scroll state and writes the flag.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextPrimary

/** 指标说明弹窗的内容：标题、关闭按钮和可滚动的说明文字。 */
internal class MetricTrendHelpContent(private val metric: String, private val indicatorHelpScroll: ScrollState, private val showIndicatorHelp: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    public override operator fun invoke() {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) makes the title take all the spare row width, which pushes the close
                // button to the right edge.
                Text(text = "指标说明", modifier = Modifier.weight(1f), color = com.bellavia.ring.ui.theme.tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Closing only sets the shared flag to false. Nothing else is reset, so
                // indicatorHelpScroll keeps its offset if the dialog is shown again.
                IconButton(onClick = { showIndicatorHelp.value = false }) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The text is capped at 400dp and scrolled with the caller's ScrollState, so long help
            // text scrolls inside the box instead of growing the dialog. Shorter text keeps its
            // natural height.
            Text(text = getMetricIndicatorHelpText(metric), modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(indicatorHelpScroll), color = com.bellavia.ring.ui.theme.tcmTextPrimary, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}
