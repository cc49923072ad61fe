/*
 * Renders five organ cards for a lazy list item, each marked "需关注" or "平和" with a matched
 * syndrome. Organ data from apiOrganTrendState is indexed by name. When correctActionStatusState
 * holds "updated", the tcmState syndromes are also mapped to organs. Both results go through
 * resolveOrganSyndrome, which adds the AI diagnoses and nonNormalSyndromes and calls
 * tcmResolveOrganSyndrome. Tapping a syndrome writes its explanation into
 * syndromeExplainTextState.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.data.TcmSyndromeExplain

/**
 * Holds only state references supplied by its creator; it reads them during composition and writes
 * only syndromeExplainTextState.
 */
internal class OrganSystemCardsItem(
    private val apiOrganTrendState: MutableState<List<OrganRadarData>?>,
    private val correctActionStatusState: MutableState<String>,
    private val tcmState: MutableState<TcmPattern>,
    private val syndromeExplainTextState: MutableState<String?>,
    private val nonNormalSyndromes: List<String>,
    private val organAiDiagnosesState: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val organList = apiOrganTrendState.value
            // Keyed on the list instance, so the map is rebuilt only when a new list is stored; a
            // null list gives an empty map, and duplicate names keep the last entry.
            val apiOrgans = remember(organList) { organList?.associateBy { it.name } ?: emptyMap<String, OrganRadarData>() }
            /** organName -> 症候名（仅当 correct_action 返回了 updated 时会设置） */
            val organPatternFromResponse = if (correctActionStatusState.value == "updated") {
                // Reading tcmState.value here makes the item recompose when the pattern changes,
                // and this map is recomputed on each composition.
                val ov = tcmState.value
                // The primary comes first, so if a secondary syndrome maps to the same organ,
                // toMap keeps the later secondary one; empty strings are dropped, and no match at
                // all yields null rather than an empty map.
                val allSyndromes = listOf(ov.primary) + ov.secondaryList
                allSyndromes.filter { it.isNotEmpty() }
                    .flatMap { s ->
                        TCM_ORGAN_NAMES.filter { organ ->
                            tcmSyndromeBelongsToOrgan(s, organ)
                        }.mapNotNull { organ ->
                            organ to s }
                    }.toMap().takeIf { it.isNotEmpty() }
            } else null
            // The second argument is ignored: the result is "需关注" whenever any syndrome resolves
            // for the organ and "平和" otherwise, so the "偏弱" passed for 脾 never appears as a
            // status.
            val organStatus = { organName: String, _: String ->
                if (resolveOrganSyndrome(organPatternFromResponse, apiOrgans, nonNormalSyndromes, organAiDiagnosesState, tcmState, organName) != null) "需关注" else "平和"
            }
            /** 命中则返回症候名，否则为 null；默认值不参与结果 */
            val organPattern = { organName: String, _default: String? ->
                resolveOrganSyndrome(organPatternFromResponse, apiOrgans, nonNormalSyndromes, organAiDiagnosesState, tcmState, organName)
            }
            // Remembered without keys, so one callback instance survives recompositions and is
            // shared by all five cards.
            val onSyndromeClick = remember {
                { syndrome: String ->
                    val explain = TcmSyndromeExplain.lookup(syndrome)
                    // A null lookup falls back to a fixed message, so a click always leaves
                    // non-null text in the state.
                    syndromeExplainTextState.value = explain ?: "暂无该证候的说明。"
                }
            }
            // Status and pattern come from the shared resolver keyed by the organ name given here,
            // while suggestion text and syndrome groups are fixed per card.
            OrganSystemCard(
                organName = "肝",
                status = organStatus("肝", "需关注"),
                pattern = organPattern("肝", "肝气郁结"),
                suggestion = "疏泄功能波动，情绪与周期变化关联明显。",
                groups = listOf(
                    "需关注" to listOf("肝气郁结"),
                    "偏亢" to listOf("肝火上炎", "肝阳上亢"),
                    "偏弱" to listOf("肝血虚", "肝阴虚", "肝肾阴虚")
                ),
                onSyndromeClick = onSyndromeClick
            )
            OrganSystemCard(
                organName = "心",
                status = organStatus("心", "平和"),
                pattern = organPattern("心", null),
                suggestion = "",
                groups = listOf(
                    "需关注" to listOf("心气虚"),
                    "偏弱" to listOf("心阳虚", "心血虚", "心阴虚"),
                    "偏亢" to listOf("心火亢盛", "心脉痹阻")
                ),
                onSyndromeClick = onSyndromeClick
            )
            OrganSystemCard(
                organName = "脾",
                status = organStatus("脾", "偏弱"),
                pattern = organPattern("脾", "脾气虚"),
                suggestion = "运化略弱，建议饮食规律、作息规律。",
                groups = listOf(
                    "需关注" to listOf("脾气虚"),
                    "偏弱" to listOf("脾阳虚", "中气下陷", "脾不统血", "寒湿困脾", "湿热蕴脾")
                ),
                onSyndromeClick = onSyndromeClick
            )
            OrganSystemCard(
                organName = "肺",
                status = organStatus("肺", "平和"),
                pattern = organPattern("肺", null),
                suggestion = "",
                groups = listOf(
                    "需关注" to listOf("肺气虚"),
                    "偏弱" to listOf("肺阴虚", "风寒束肺", "寒邪客肺", "痰湿蕴肺", "风热犯肺", "热邪壅肺", "燥邪犯肺")
                ),
                onSyndromeClick = onSyndromeClick
            )
            OrganSystemCard(
                organName = "肾",
                status = organStatus("肾", "需关注"),
                pattern = organPattern("肾", "肾气不固"),
                suggestion = "整体稳定，继续观察经后恢复情况。",
                groups = listOf(
                    "偏弱" to listOf("肾阳虚", "肾阴虚", "肾精不足"),
                    "需关注" to listOf("肾不纳气", "肾气不固")
                ),
                onSyndromeClick = onSyndromeClick
            )
        }
    }

    /**
     * Reads both states' current values at call time and reorders the arguments for
     * tcmResolveOrganSyndrome; callers treat a null result as no syndrome.
     */
    private fun resolveOrganSyndrome(
        organPatternFromResponse: Map<String, String>?,
        apiOrgans: Map<String, OrganRadarData>,
        nonNormalSyndromes: List<String>,
        organAiDiagnosesState: MutableState<Map<String, String>>,
        tcmState: MutableState<TcmPattern>,
        organName: String,
    ): String? = tcmResolveOrganSyndrome(
        organName,
        organPatternFromResponse,
        organAiDiagnosesState.value,
        apiOrgans,
        tcmState.value,
        nonNormalSyndromes
    )
}
