/*
 * Links syndrome names to the five organ systems by substring and, for each organ, picks one
 * abnormal syndrome from several sources in a fixed priority.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.TcmPattern

/** 五脏系统，顺序与脏腑卡片一致 */
val TCM_ORGAN_NAMES = listOf("肝", "心", "脾", "肺", "肾")

/** 证型名含脏腑名即归属该脏腑（如“肝肾阴虚”同属肝、肾）；“中气下陷”属脾 */
fun tcmSyndromeBelongsToOrgan(syndrome: String, organ: String): Boolean =
    syndrome.contains(organ) || (organ == "脾" && syndrome.contains("中气"))

/**
 * 某脏腑当前命中的证型：顾问更新结果 > 指环AI脏腑诊断 > 脏腑趋势 > 非正常证型列表 > 主副证；
 * 正常/平和不算命中，均无则为 null。
 */
fun tcmResolveOrganSyndrome(
    organName: String,
    organPatternFromResponse: Map<String, String>?,
    organAiDiagnoses: Map<String, String>?,
    apiOrgans: Map<String, OrganRadarData>,
    pattern: TcmPattern,
    nonNormalSyndromes: List<String>
): String? {
    // A value counts as abnormal only when it is non-null, non-empty and not accepted by
    // OrganRadarScore.isNormalDiagnosis.
    val abnormal = { s: String? -> s != null && s.isNotEmpty() && !OrganRadarScore.isNormalDiagnosis(s) }
    organPatternFromResponse?.get(organName)?.takeIf(abnormal)?.let { return it }
    organAiDiagnoses?.get(organName)?.takeIf(abnormal)?.let { return it }
    apiOrgans[organName]?.primarySyndrome?.takeIf(abnormal)?.let { return it }
    // This fallback checks in list order, so a non-normal syndrome that matches the organ wins
    // over the primary pattern. An empty primary is skipped by the abnormal test.
    return (nonNormalSyndromes + pattern.primary + pattern.secondaryList)
        .firstOrNull { abnormal(it) && tcmSyndromeBelongsToOrgan(it, organName) }
}
