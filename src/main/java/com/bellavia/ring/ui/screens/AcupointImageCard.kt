/*
 * Draws one acupoint as a tinted rounded card. The card has a 96dp area showing the point's name
 * in large type where an image would sit, then the name with its type in brackets and, when
 * present, its main use. The card reacts to taps only when onTap is given.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AcupointItem
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * 穴位卡片：穴位图位置为占位图（穴位名），下方为穴位类型与主治；onTap 为空时不可点开预览。
 */
@Composable
internal fun AcupointImageCard(item: AcupointItem, onTap: (() -> Unit)?) {
    // With onTap null no clickable is added, so there is no ripple, no click semantics and no tap
    // handling.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)
            .then(if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier),
        shape = RoundedCornerShape(12.dp),
        color = tcmPrimaryLight
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Fixed 96dp height keeps every card's picture area the same size whatever the name
            // length.
            Box(modifier = Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
                Text(item.acupointName, color = tcmPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // Uses full-width brackets around the type, matching the Chinese text around it.
            Text("${item.acupointName}（${item.acupointType}）", color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // An empty mainUse drops the line instead of leaving a blank gap.
            if (item.mainUse.isNotEmpty()) Text(item.mainUse, color = tcmTextSecondary, fontSize = 12.sp)
        }
    }
}
