/*
 * Matches syndrome labels against meridian advice entries, trying the exact label before its
 * alias, and chooses which syndromes to show from pattern, organ or pick data. Every source passes
 * through the same validity filter and a shared seen set, so each label appears at most once and
 * in first-seen order.
 */
package com.bellavia.ring.data

/**
 * 证型别名 → 经络建议匹配 key。
 * 经别名命中时，findAdvice 返回的建议保留原标签。
 */
object TcmMeridianSyndrome {

    /**
     * Rejects empty labels and any label containing either excluded marker.
     */
    private val isValidSyndrome: (String) -> Boolean = { s ->
        s.isNotEmpty() && !s.contains("正常") && !s.contains("平和")
    }

    private val ALIASES = mapOf(
        "寒湿困脾" to "脾虚湿困"
    )

    fun resolveDbKey(name: String): String =
        ALIASES[name.trim()] ?: name.trim()

    fun meridianRequestKey(syndromes: List<String>): String =
        syndromes.map { resolveDbKey(it) }.distinct().joinToString(",")

    fun findAdvice(advice: List<SyndromeMeridianAdvice>, syndrome: String): SyndromeMeridianAdvice? {
        val label = syndrome.trim()
        // An exact match wins and is returned unchanged.
        advice.firstOrNull { it.syndrome == label }?.let { return it }
        val dbKey = resolveDbKey(label)
        if (dbKey != label) {
            // On an alias hit the copy keeps the caller's label, e.g. 寒湿困脾 finds the 脾虚湿困 entry
            // but returns it labelled 寒湿困脾.
            advice.firstOrNull { it.syndrome == dbKey }?.let { hit ->
                return hit.copy(syndrome = label)
            }
        }
        return null
    }

    /**
     * Reverse lookup, which gives an empty list when no alias points to dbKey.
     */
    fun aliasesForDbKey(dbKey: String): List<String> =
        ALIASES.filterValues { it == dbKey }.keys.toList()

    /**
     * status 为 updated 时取 pattern 主副证；否则按 organScores 降序取 organDiagnoses；
     * 再否则取 meridianPickSyndromes；均无结果时用 pattern 主副证兜底。
     */
    fun buildNonNormalSyndromes(
        pattern: TcmPattern,
        organDiagnoses: Map<String, String>?,
        organScores: Map<String, Float>?,
        correctActionStatus: String,
        hasApiData: Boolean,
        meridianPickSyndromes: List<String> = emptyList()
    ): List<String> {
        // Without API data nothing is returned, not even the pattern fallback.
        if (!hasApiData) return emptyList()
        val seen = linkedSetOf<String>()
        val out = mutableListOf<String>()

        if (correctActionStatus == "updated") {
            val coordinateList = listOf(pattern.primary) + pattern.secondaryList
            for (s in coordinateList) {
                if (isValidSyndrome(s) && seen.add(s)) out.add(s)
            }
        } else if (organDiagnoses != null) {
            // Organs without a score sort as 0, e.g. scores {A:0.2, B:0.9} order B before A.
            val organOrder = organDiagnoses.entries.sortedByDescending {
                organScores?.get(it.key) ?: 0f
            }
            for (entry in organOrder) {
                val s = entry.value
                if (isValidSyndrome(s) && seen.add(s)) out.add(s)
            }
        }
        // Picks are consulted only outside the updated status.
        if (out.isEmpty() && meridianPickSyndromes.isNotEmpty() && correctActionStatus != "updated") {
            for (s in meridianPickSyndromes) {
                if (isValidSyndrome(s) && seen.add(s)) out.add(s)
            }
            if (out.isNotEmpty()) return out
        }

        // 以上均无结果时，用 pattern 兜底
        if (out.isEmpty()) {
            for (s in listOf(pattern.primary) + pattern.secondaryList) {
                if (isValidSyndrome(s) && seen.add(s)) out.add(s)
            }
        }
        return out
    }

    fun buildMeridianPicksPayload(picks: Map<String, MeridianPick>): Map<String, Any> =
        mapOf(
            "meridianPicks" to picks.mapValues { (_, pick) ->
                buildMap<String, Any> {
                    // The route name key is present only when a guasha route exists.
                    put("acupointNames", pick.acupoints.map { it.acupointName })
                    pick.guasha?.routeName?.let { put("guashaRouteName", it) }
                }
            }
        )
}
