/*
 * Draws one calendar day cell: the day number, an optional today border, and up to three dots for
 * the light, daily and deep tags found in the day's visuals.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

// 日历格：日号、今日边框，下方按轻养/日养/深养各一个小圆点；showBackground 为 false 时底色画成圆形
@Composable
internal fun WellnessDayCellContent(
    day: String,
    visuals: DayCheckinVisuals,
    isToday: Boolean,
    isSelected: Boolean,
    showBackground: Boolean,
    bgColor: Color,
    modifier: Modifier = Modifier,
) {
    // The same shape feeds both background and border, so the today outline follows the fill,
    // whether rounded square or circle.
    val shape = if (showBackground) RoundedCornerShape(8.dp) else CircleShape
    Column(
        modifier = modifier.background(bgColor, shape)
            .then(if (isToday) Modifier.border(1.dp, tcmPrimary, shape) else Modifier),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Today gets tcmPrimary and bold; a selected day only turns bold and keeps the normal text
        // color.
        Text(
            day,
            color = if (isToday) tcmPrimary else tcmTextPrimary,
            fontSize = 12.sp,
            fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Dots keep a fixed light, daily, deep order and take their colors from tagColor; a
            // day with no tags leaves this row empty.
            listOf(visuals.hasLight to "轻养", visuals.hasDaily to "日养", visuals.hasDeep to "深养").forEach { (has, tag) ->
                if (has) Box(Modifier.size(4.dp).background(tagColor(tag), CircleShape))
            }
        }
    }
}
