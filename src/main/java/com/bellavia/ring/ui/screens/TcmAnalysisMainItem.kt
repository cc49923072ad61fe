/*
 * Builds the main analysis card for a list of non-normal syndromes. It clamps the shared selected
 * index, picks the current syndrome, and derives five health-advice entries and the
 * meridian-advice status from shared Compose state. Health advice comes from the per-syndrome map
 * when non-empty, otherwise from SyndromeHealthAdvice.select, otherwise from fixed generic text.
 * The ready, loading and empty-hint flags for meridian advice exclude one another, so at most one
 * is true. All results go to TcmAnalysisCardContent inside a full-width rounded card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.MeridianPick
import com.bellavia.ring.data.SelectedHealthAdvice
import com.bellavia.ring.data.SyndromeHealthAdvice
import com.bellavia.ring.data.SyndromeMeridianAdvice
import com.bellavia.ring.data.TcmMeridianSyndrome
import com.bellavia.ring.ui.theme.tcmCardBg

internal class TcmAnalysisMainItem(
    val nonNormalSyndromes: List<String>,
    val selectedIdx: androidx.compose.runtime.MutableIntState,
    val isHealthAdviceLoading: androidx.compose.runtime.MutableState<Boolean>,
    val tcmHealthAdviceMap: androidx.compose.runtime.MutableState<Map<String, List<Triple<String, String, String>>>>,
    val tcmMeridianAdvice: androidx.compose.runtime.MutableState<List<SyndromeMeridianAdvice>>,
    val isMeridianAdviceLoading: androidx.compose.runtime.MutableState<Boolean>,
    val allMeridianPicks: Map<String, MeridianPick>,
    val onNavigateToEncyclopedia: () -> Unit,
    val onNavigateToConsultation: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // An out-of-range selection falls back to 0. With 3 syndromes, a selected value of 4 gives
        // 0. With an empty list, safeIdx is 0, and getOrNull below yields null instead of
        // throwing.
        val safeIdx = if (selectedIdx.intValue in nonNormalSyndromes.indices) selectedIdx.intValue else 0
        val currentSyndrome = nonNormalSyndromes.getOrNull(safeIdx)
        // The loading spinner for health advice is suppressed when there are no syndromes to
        // advise on.
        val healthAdviceLoading = isHealthAdviceLoading.value && nonNormalSyndromes.isNotEmpty()
        val cal = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based, so +1 gives 1..12. For example, January gives 1.
        val curMonth = cal.get(java.util.Calendar.MONTH) + 1
        // Months 12, 1 and 2 fall through to the winter title.
        val seasonTitle = when (curMonth) {
            in 3..5 -> "春季·四时调护"
            in 6..8 -> "夏季·四时调护"
            in 9..11 -> "秋季·四时调护"
            else -> "冬季·四时调护"
        }
        // The map is keyed by the syndrome string itself, so a missing or null syndrome gives null
        // here.
        val aiAdvice = currentSyndrome?.let { tcmHealthAdviceMap.value[it] }
        // A present but empty list counts as absent and falls through to the local advice.
        val adviceItems: List<Triple<String, String, String>> = if (aiAdvice != null && aiAdvice.isNotEmpty()) {
            aiAdvice
        } else {
            // select returns a nullable result, so an unmatched syndrome reaches the generic
            // defaults, just as a null currentSyndrome does.
            val selected: SelectedHealthAdvice? = currentSyndrome?.let {
                SyndromeHealthAdvice.select(it)
            }
            if (selected != null) {
                // Only this branch uses the season-specific title. The generic fallback keeps an
                // unseasoned title.
                listOf(
                    Triple("🌸", "情志调和", selected.bellavia),
                    Triple("🌿", seasonTitle, selected.sishi),
                    Triple("⏰", "时辰调序", selected.shichen),
                    Triple("🍵", "饮膳调中", selected.yinshan),
                    Triple("🧘", "导引调形", selected.daoyin)
                )
            } else {
                // These defaults are shown when there is no current syndrome or no local advice
                // was selected.
                listOf(
                    Triple("🌸", "情志调和", "保持情绪平和，避免过度思虑，可缓步、静坐，使气机条达。"),
                    Triple("🌿", "四时调护", "顺应节气起居，根据当季特点调整衣物与饮食，护养正气。"),
                    Triple("⏰", "时辰调序", "依十二时辰安排作息，各脏腑当令时宜静养，勿过劳耗气。"),
                    Triple("🫖", "饮膳调中", "饮食以温热为宜，避免生冷，结合体质选用相应食材调养脾胃。"),
                    Triple("🧘", "导引调形", "可练习八段锦、太极拳等导引功法，舒筋活络，强健体魄。")
                )
            }
        }
        // The lookup reads the current value of the shared meridian-advice list, so it runs again
        // whenever that state changes.
        val advice = currentSyndrome?.let {
            TcmMeridianSyndrome.findAdvice(
                tcmMeridianAdvice.value,
                it
            )
        }
        val meridianAdviceReady = advice != null
        // Loading is shown only while no advice is found yet for a real syndrome.
        val meridianAdviceLoading = !meridianAdviceReady && currentSyndrome != null && isMeridianAdviceLoading.value
        // The empty hint appears when advice is neither found nor loading for an existing
        // syndrome.
        val showMeridianEmptyHint = !meridianAdviceReady && !meridianAdviceLoading && currentSyndrome != null && nonNormalSyndromes.isNotEmpty()
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = tcmCardBg),
            elevation = CardDefaults.cardElevation(0.dp)
        ) {
            // The raw selectedIdx and tcmMeridianAdvice states are passed through alongside the
            // derived values, so the content can use the live state as well as the computed flags.
            TcmAnalysisCardContent(
                meridianAdviceReady = meridianAdviceReady,
                advice = advice,
                currentSyndrome = currentSyndrome,
                meridianAdviceLoading = meridianAdviceLoading,
                showMeridianEmptyHint = showMeridianEmptyHint,
                nonNormalSyndromes = nonNormalSyndromes,
                safeIdx = safeIdx,
                selectedIdx = selectedIdx,
                healthAdviceLoading = healthAdviceLoading,
                allMeridianPicks = allMeridianPicks,
                tcmMeridianAdvice = tcmMeridianAdvice,
                adviceItems = adviceItems,
                onNavigateToEncyclopedia = onNavigateToEncyclopedia,
                onNavigateToConsultation = onNavigateToConsultation
            )
        }
    }
}
