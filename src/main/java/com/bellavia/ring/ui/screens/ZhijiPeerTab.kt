/*
 * Draws one clickable tab: the label with an optional count, and an accent underline when
 * selected; size and position come from the caller's modifier, and the tab only reports clicks.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextPrimary
import com.bellavia.ring.ui.theme.ZhijiTextSecondary

/** 关注面板的页签；highlight 时数量用强调色提示 */
@Composable
internal fun ZhijiPeerTab(label: String, count: Int, selected: Boolean, highlight: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier = modifier.clickable(onClick = onClick).padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A count of 0 shows the bare label; label "A" with count 3 shows "A 3". Colour
        // precedence: selected gives accent, else highlight with a positive count gives primary,
        // else secondary, so highlight has no effect at count 0.
        Text(
            text = if (count > 0) "$label $count" else label,
            color = if (selected) ZhijiAccent else if (highlight && count > 0) ZhijiTextPrimary else ZhijiTextSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // Unselected tabs draw no underline and no 6 dp gap, so they are shorter than the selected
        // one.
        if (selected) HorizontalDivider(modifier = Modifier.padding(top = 6.dp).width(24.dp), thickness = 2.dp, color = ZhijiAccent)
    }
}
