/*
 * Renders the care-advice card from state the caller has already computed. It shows a chip row for
 * choosing among non-normal syndromes, then the meridian section (a spinner, an empty hint, or an
 * acupoint pager with a scraping route), the health-advice list, and two navigation buttons. The
 * chip selection goes through the caller-owned selectedIdx, which is passed to SyndromeChipItem.
 * previewAcupoint is the only local state: it is handed to each pager page and cleared when the
 * dialog closes. While it holds an item, a dialog shows that item, and its gestures drive scale
 * and offset.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bellavia.ring.data.AcupointItem
import com.bellavia.ring.data.MeridianPick
import com.bellavia.ring.data.SyndromeMeridianAdvice
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * 调护建议卡片：证型选择、经络调理（穴位与刮痧路线）、五项养生建议。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TcmAnalysisCardContent(
    meridianAdviceReady: Boolean,
    advice: SyndromeMeridianAdvice?,
    currentSyndrome: String?,
    meridianAdviceLoading: Boolean,
    showMeridianEmptyHint: Boolean,
    nonNormalSyndromes: List<String>,
    safeIdx: Int,
    selectedIdx: MutableIntState,
    healthAdviceLoading: Boolean,
    allMeridianPicks: Map<String, MeridianPick>,
    tcmMeridianAdvice: MutableState<List<SyndromeMeridianAdvice>>,
    adviceItems: List<Triple<String, String, String>>,
    onNavigateToEncyclopedia: () -> Unit,
    onNavigateToConsultation: () -> Unit
) {
    // Holds the acupoint shown in the zoom dialog, and null means no dialog. It is declared
    // outside the Column so the dialog is composed after the card content.
    val previewAcupoint = remember { mutableStateOf<AcupointItem?>(null) }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("调护建议", color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (nonNormalSyndromes.isNotEmpty()) {
            // chipIdx is just the list of indices, so three syndromes give [0, 1, 2]. items(3)
            // then calls the lambda returned by SyndromeChipItem with the item scope and each
            // index.
            val chipIdx = nonNormalSyndromes.indices.toList()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(chipIdx.size) { SyndromeChipItem(chipIdx, safeIdx, selectedIdx, nonNormalSyndromes)(this, it) }
            }
        }
        // When no syndrome is current, the direction row is skipped entirely.
        currentSyndrome?.let { SyndromeDirectionItem(it) }

        Text("经络调理", color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The spinner and the empty hint below use separate flags, so the caller decides whether
        // they can appear together.
        if (meridianAdviceLoading) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.size(16.dp), color = tcmPrimary, strokeWidth = 2.dp)
                Text("正在生成经络建议…", color = tcmTextSecondary, fontSize = 12.sp)
            }
        }
        if (showMeridianEmptyHint) Text("暂无该证型的经络建议", color = tcmTextSecondary, fontSize = 12.sp)
        // Both conditions are required. The non-null check also lets advice be smart-cast for the
        // field reads below.
        if (meridianAdviceReady && advice != null) {
            // 已选穴位（最多2个）优先，没有选穴时展示全部穴位
            val pick = currentSyndrome?.let { allMeridianPicks[it] }
            // A pick with an empty acupoint list falls back to the full advice list, just as a
            // missing pick does.
            val acupoints = pick?.acupoints?.takeIf { it.isNotEmpty() } ?: advice.acupoints
            Text("${advice.organSystem} · ${advice.defaultMethod}", color = tcmTextSecondary, fontSize = 12.sp)
            if (acupoints.isNotEmpty()) {
                // The page count is supplied as a lambda reading acupoints.size, so the pager
                // follows the list chosen above.
                val pagerState = rememberPagerState { acupoints.size }
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
                    AcupointPagerPage(acupoints, previewAcupoint, page)
                }
            }
            (pick?.guasha ?: advice.guasha.firstOrNull())?.let { g ->
                Text("刮痧路线：${g.routeName}", color = tcmTextPrimary, fontSize = 13.sp)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("养生建议", color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The basis badge appears only when a syndrome is selected. SyndromeBasisText(s)
            // returns a composable lambda that is invoked right away.
            currentSyndrome?.let { s ->
                Surface(shape = RoundedCornerShape(12.dp), color = tcmPrimary) { SyndromeBasisText(s)() }
            }
        }
        // While health advice is loading, only the spinner shows and the advice items stay hidden.
        if (healthAdviceLoading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = tcmPrimary, strokeWidth = 2.dp)
        } else {
            // Each Triple is destructured in order as icon, title and body text.
            adviceItems.forEach { (icon, title, text) ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(icon, fontSize = 16.sp)
                    Column {
                        Text(title, color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(text, color = tcmTextSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onNavigateToEncyclopedia) { Text("查看广记百科", color = tcmPrimary) }
            TextButton(onClick = onNavigateToConsultation) { Text("咨询健康顾问", color = tcmPrimary) }
        }
    }

    previewAcupoint.value?.let { item ->
        val scale = remember(item) { mutableFloatStateOf(1f) }
        // Both scale and offset are remembered with item as the key, so opening a different
        // acupoint starts again at scale 1 and zero offset.
        val offset = remember(item) { mutableStateOf(Offset.Zero) }
        Dialog(onDismissRequest = { previewAcupoint.value = null }) {
            // pointerInput is keyed on item so gesture detection restarts for each new acupoint.
            // The same scale value is applied to both axes, which keeps the image's aspect ratio
            // while zooming.
            Box(
                modifier = Modifier
                    .pointerInput(item) { detectAcupointPreviewGestures(scale, offset) }
                    .graphicsLayer(
                        scaleX = scale.floatValue, scaleY = scale.floatValue,
                        translationX = offset.value.x, translationY = offset.value.y
                    )
            ) {
                AcupointImageCard(item, null)
            }
        }
    }
}
