/*
 * Holds app-wide screen state in one singleton and runs the TCM syndrome, meridian pick, health
 * advice and peer flows that fill it. Every `by mutableStateOf` property is Compose snapshot
 * state, so composables that read it recompose when it is reassigned. At startup,
 * restoreTcmFromCache reads LocalCache for the analysis snapshot, the meridian advice list and the
 * saved picks. Saved picks only apply once tcmMeridianAdvice holds items. Backend picks that
 * arrive before the advice list is loaded wait in pendingBackendPicks until fetchMeridianAdvice
 * fills it. Every path that rebuilds tcmMeridianPicks writes it back to LocalCache, and the peer
 * functions update the peer lists only after a backend call succeeds.
 */
package com.bellavia.ring.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/**
 * 全局应用状态 - 供需要全局访问状态的页面使用
 */
object AppState {
    /**
     * Each property below is delegated to Compose state, so assigning a new value is what notifies
     * observers; mutating a held collection in place would not, which is why maps and lists here
     * are always replaced whole.
     */
    var moonPoints by mutableIntStateOf(0)

    /** 打卡的日期集合 */
    var checkinDates by mutableStateOf<Set<String>>(emptySet())

    /** 周期信息 */
    var cycleInfo by mutableStateOf<CycleInfo?>(null)

    // ---- 养生任务状态 ----
    /** 日历月度数据 */
    var wellnessMonthData by mutableStateOf<Map<Int, Set<String>>>(emptyMap())
    var wellnessDataYear by mutableIntStateOf(0)
    var wellnessDataMonth by mutableIntStateOf(0)

    /** 上月日历数据 */
    var wellnessPrevMonthData by mutableStateOf<Map<Int, Set<String>>>(emptyMap())

    /** 当天已完成的任务ID */
    var wellnessCompletedTaskIds by mutableStateOf<Set<String>>(emptySet())
    var wellnessCompletedForDate by mutableStateOf("")

    /** 证型任务 */
    var wellnessSyndromeTasks by mutableStateOf<List<WellnessTask>>(emptyList())
    var wellnessSyndromeTasksFor by mutableStateOf("")

    /** 最近健康数据 */
    var recentHealthData by mutableStateOf<List<com.bellavia.ring.data.local.DailyHealthDataEntity>>(emptyList())

    /** 监测日历数据缓存 */
    var monitoringRingDataYear by mutableIntStateOf(0)
    var monitoringRingDataMonth by mutableIntStateOf(0)
    var monitoringRingDailyData by mutableStateOf<Map<Int, com.bellavia.ring.data.local.DailyHealthDataEntity>>(emptyMap())
    var monitoringDerivedPeriodStart by mutableStateOf<LocalDate?>(null)
    var monitoringOverview by mutableStateOf<MonitoringOverview?>(null)

    /** 身体状况评估缓存 */
    var bodySummary by mutableStateOf<BodySummaryResponse?>(null)
    var bodySummaryPayloadKey by mutableStateOf("")

    /** 病症改变提醒缓存 */
    var changeAlertRows by mutableStateOf<List<ChangeAlertRow>>(emptyList())
    var syncAbnormalAlertRows by mutableStateOf<List<ChangeAlertRow>>(emptyList())
    var syncHealthAlertPeriod by mutableStateOf<String?>(null)
    /** 同步后待弹出的提醒 */
    var pendingPostSyncAlertMessages by mutableStateOf<List<String>>(emptyList())

    /** 中医辨证缓存 */
    var tcmHasApiData by mutableStateOf(false)
    /**
     * Filled by applyTcmAnalysisJson. restoreTcmFromCache fills it only while it is still null, so
     * an in-memory pattern wins over the cached one.
     */
    var tcmPattern by mutableStateOf<TcmPattern?>(null)

    /** 五脏系统 AI 诊断 */
    var tcmOrganAiDiagnoses by mutableStateOf<Map<String, String>?>(null)

    /** 器官系统 AI 评分 */
    var tcmOrganAiScores by mutableStateOf<Map<String, Float>?>(null)

    // ---- 智能辨证当前状态（从缓存加载，每次分析后更新）----
    /** 智能辨证状态（default / updated 等） */
    var tcmCorrectActionStatus by mutableStateOf("default")

    /** 当前证型的穴位引导缓存 */
    var tcmMeridianAdvice by mutableStateOf<List<SyndromeMeridianAdvice>>(emptyList())
    /**
     * Request key of the advice list now held; fetchMeridianAdvice skips the network call when a
     * new request builds the same key and advice is present.
     */
    var tcmMeridianAdviceSyndromes by mutableStateOf("")

    /** 每个证型选中的穴位（最多2个）与刮痧路线 */
    var tcmMeridianPicks by mutableStateOf<Map<String, MeridianPick>>(emptyMap())

    /** 证型 -> 养生建议列表（图标, 类别, 内容） */
    var tcmHealthAdviceMap by mutableStateOf<Map<String, List<Triple<String, String, String>>>>(emptyMap())
    /**
     * Comma-joined syndrome list of the last stored advice map; the comparison is order-sensitive,
     * so ["A","B"] and ["B","A"] count as different and trigger a refetch.
     */
    var tcmHealthAdviceSyndromes by mutableStateOf("")

    /** 获取病症改变提醒列表 */
    val changeAlerts: List<String>
        get() = changeAlertRows.map { it.line }

    /**
     * 获取所有非正常证型列表
     * status 为 updated 时取 tcmPattern（主+次），否则取 tcmOrganAiDiagnoses；结果为空时回退 tcmPattern
     */
    val allNonNormalSyndromes: List<String>
        get() {
            // Nothing is reported until some analysis has set tcmHasApiData; nothing in this
            // object sets it back to false.
            if (!tcmHasApiData) return emptyList()
            // A syndrome counts as abnormal only when it is non-empty and contains neither 正常 nor
            // 平和.
            val nonNormal = { s: String -> s.isNotEmpty() && !s.contains("正常") && !s.contains("平和") }
            // seen removes duplicates while result keeps first-seen order.
            val seen = mutableSetOf<String>()
            val result = mutableListOf<String>()
            if (tcmCorrectActionStatus == "updated") {
                // In updated mode a missing pattern ends the lookup with an empty list, skipping
                // the fallback below.
                val pattern = tcmPattern ?: return emptyList()
                // Primary first, then secondaries in stored order.
                for (s in (listOf(pattern.primary) + pattern.secondaryList).filter(nonNormal)) {
                    if (seen.add(s)) result.add(s)
                }
            } else {
                // Organ diagnoses are ranked by text length, longest first; the sort is stable, so
                // equal lengths keep map iteration order. Example: values 肝气郁结 and 脾虚 yield 肝气郁结
                // first.
                tcmOrganAiDiagnoses?.entries?.sortedByDescending { it.value.length }?.forEach { (_, diagnosis) ->
                    if (nonNormal(diagnosis) && seen.add(diagnosis)) result.add(diagnosis)
                }
            }
            // Fallback runs only when nothing abnormal was found. In updated mode it rereads the
            // same pattern, so it adds nothing there.
            if (result.isEmpty()) {
                tcmPattern?.let { pattern ->
                    for (s in (listOf(pattern.primary) + pattern.secondaryList).filter(nonNormal)) {
                        if (seen.add(s)) result.add(s)
                    }
                }
            }
            return result
        }

    /**
     * Read-only view of the cached analysis; every instance built by parseTcmRingAnalysisCache has
     * hasData = true.
     */
    data class TcmRingCacheSnapshot(
        val hasData: Boolean,
        val pattern: TcmPattern?,
        val organDiagnoses: Map<String, String>?,
        val organScores: Map<String, Float>?
    )

    /** 解析 tcm_ring_analysis 缓存为快照，不修改任何全局状态 */
    fun parseTcmRingAnalysisCache(): TcmRingCacheSnapshot? {
        // 已有本轮分析结果（updated）时不使用缓存快照
        if (tcmCorrectActionStatus == "updated") return null
        /**
         * A missing entry and an empty string are both treated as no cache.
         */
        val raw = LocalCache.get("tcm_ring_analysis") ?: return null
        val jsonStr = raw.takeIf { it.isNotEmpty() } ?: return null
        return try {
            // Malformed JSON throws here and the catch below turns it into null.
            val json = org.json.JSONObject(jsonStr)
            val isPositive = { s: String -> s.contains("正常") || s.contains("平和") }

            // The pattern is built only when mainIssues1 is present and abnormal; otherwise
            // mainIssues2 and constitutionTendency are ignored too.
            val mainIssues1 = json.optString("mainIssues1").takeIf { it.isNotEmpty() && !isPositive(it) }
            var pattern: TcmPattern? = null
            if (mainIssues1 != null) {
                val mainIssues2 = json.optString("mainIssues2").takeIf { it.isNotEmpty() && !isPositive(it) }
                val constitution = json.optString("constitutionTendency").takeIf { it.isNotEmpty() && !isPositive(it) }
                // Secondary order is mainIssues2 then constitution, skipping nulls. Example:
                // mainIssues2 absent and constitution 气虚 gives ["气虚"].
                val secondaryList = listOfNotNull(mainIssues2, constitution)
                // The cache carries no explanation or priority text, so both stay empty.
                pattern = TcmPattern(primary = mainIssues1, secondaryList = secondaryList, explanation = "", todayPriority = "")
            }

            // Organ diagnoses are copied as-is, normal ones included; filtering happens later in
            // allNonNormalSyndromes.
            val organJson = json.optJSONObject("organDiagnosis")
            val organDiagnoses = organJson?.let {
                val map = mutableMapOf<String, String>()
                it.keys().forEach { k -> map[k] = it.optString(k) }
                map
            }

            val organScoresJson = json.optJSONObject("organScores")
            val organScores = organScoresJson?.let {
                val map = mutableMapOf<String, Float>()
                // optDouble yields NaN for a missing or non-numeric value, so such scores become
                // Float NaN.
                it.keys().forEach { k -> map[k] = it.optDouble(k).toFloat() }
                map
            }

            // hasData is true for any parseable object, even when pattern and both maps are null.
            TcmRingCacheSnapshot(
                hasData = true,
                pattern = pattern,
                organDiagnoses = organDiagnoses,
                organScores = organScores
            )
        } catch (_: Exception) { null }
    }

    /** 启动时从本地缓存恢复：correctActionStatus、辨证/五脏诊断/评分、穴位引导与已选穴位 */
    fun restoreTcmFromCache() {
        // The status must be restored before parsing, because parseTcmRingAnalysisCache returns
        // null when the status is updated.
        tcmCorrectActionStatus = LocalCache.get("tcm_correct_action_status") ?: "default"
        val snapshot = parseTcmRingAnalysisCache()
        if (snapshot != null) {
            // Each field is filled only if still null, so values already set in memory are not
            // overwritten.
            snapshot.pattern?.let { if (tcmPattern == null) tcmPattern = it }
            snapshot.organDiagnoses?.let { if (tcmOrganAiDiagnoses == null) tcmOrganAiDiagnoses = it }
            snapshot.organScores?.let { if (tcmOrganAiScores == null) tcmOrganAiScores = it }
            if (snapshot.hasData) tcmHasApiData = true
        }
        // Cached advice is used only when nothing is loaded yet, so a fresh fetch is never
        // replaced by older cache.
        val cacheJson = LocalCache.get("tcm_meridian_advice")
        if (!cacheJson.isNullOrEmpty() && tcmMeridianAdvice.isEmpty()) {
            try {
                // A parameterized type lets Gson build SyndromeMeridianAdvice objects instead of
                // generic maps.
                val type = com.google.gson.reflect.TypeToken.getParameterized(
                    List::class.java, SyndromeMeridianAdvice::class.java
                ).type
                val advice: List<SyndromeMeridianAdvice>? = com.google.gson.Gson().fromJson(cacheJson, type)
                if (!advice.isNullOrEmpty()) {
                    tcmMeridianAdvice = advice
                    // The syndrome key is restored only alongside non-empty advice, keeping the
                    // two in step for the cache check in fetchMeridianAdvice.
                    val savedSyndromes = LocalCache.get("tcm_meridian_advice_syndromes") ?: ""
                    tcmMeridianAdviceSyndromes = savedSyndromes
                }
            } catch (_: Exception) {}
        }
        // 恢复已持久化的穴位 picks
        loadPersistedMeridianPicks()
    }

    /** 将辨证分析 JSON 写入全局状态；allowOverwriteScores=false 时不覆盖已有的非空评分 */
    fun applyTcmAnalysisJson(json: org.json.JSONObject, allowOverwriteScores: Boolean = true) {
        // Uses the same positive-text rule as the cache parser, so live and cached analysis filter
        // alike.
        val isPositive = { s: String -> s.contains("正常") || s.contains("平和") }
        val mainIssues1 = json.optString("mainIssues1").takeIf { it.isNotEmpty() && !isPositive(it) }
        if (mainIssues1 != null) {
            val mainIssues2 = json.optString("mainIssues2").takeIf { it.isNotEmpty() && !isPositive(it) }
            val constitution = json.optString("constitutionTendency").takeIf { it.isNotEmpty() && !isPositive(it) }
            val secondaryList = listOfNotNull(mainIssues2, constitution)
            // Explanation and todayPriority are carried over from the previous pattern, because
            // this JSON does not set them.
            tcmPattern = TcmPattern(
                primary = mainIssues1, secondaryList = secondaryList,
                explanation = tcmPattern?.explanation ?: "",
                todayPriority = tcmPattern?.todayPriority ?: ""
            )
            // When mainIssues1 is absent or positive, the existing tcmPattern is left unchanged.
            tcmHasApiData = true
        }
        json.optJSONObject("organDiagnosis")?.also { od ->
            val m = mutableMapOf<String, String>()
            od.keys().forEach { k -> m[k] = od.optString(k) }
            // An empty organDiagnosis object leaves the previous diagnoses in place.
            if (m.isNotEmpty()) { tcmOrganAiDiagnoses = m; tcmHasApiData = true }
        }
        json.optJSONObject("organScores")?.also { os ->
            val m = mutableMapOf<String, Float>()
            os.keys().forEach { m[it] = os.optDouble(it).toFloat() }
            // All-zero scores are ignored, so {"heart":0,"liver":0} keeps the old map. NaN also
            // fails the > 0f test.
            if (m.isNotEmpty() && m.values.any { it > 0f }) {
                // return@also leaves only this lambda; it is the last step, so the method simply
                // ends without touching scores.
                if (!allowOverwriteScores && !tcmOrganAiScores.isNullOrEmpty()) return@also
                tcmOrganAiScores = m; tcmHasApiData = true
            }
        }
    }

    /**
     * 为单个证型计算pick：随机选一条刮痧路线，再选出最多2个穴位。
     * 路线名中包含的穴位优先，其次其余穴位（随机顺序）；同组内有图的穴位优先。
     */
    fun computeSingleMeridianPick(item: SyndromeMeridianAdvice): MeridianPick {
        // With no guasha routes the route is null and no acupoint counts as route-matched.
        val guasha = item.guasha.randomOrNull()
        val routeName = guasha?.routeName
        val matchedAcupoints: List<AcupointItem> = if (routeName != null) {
            item.acupoints.filter { ap ->
                val name = if (ap.acupointName.startsWith("董氏")) ap.acupointName.drop(2) else ap.acupointName
                routeName.contains(name)
            }
        } else {
            emptyList()
        }
        // Matching is by name, so every acupoint sharing a matched name is kept out of others.
        val matchedNames = matchedAcupoints.map { it.acupointName }.toSet()
        // Only the non-matched group is shuffled; matched acupoints keep their list order.
        val others = item.acupoints.filter { it.acupointName !in matchedNames }.shuffled()
        val matchedWithImg = matchedAcupoints.filter { it.imageKey.isNotEmpty() }
        val matchedNoImg = matchedAcupoints.filter { it.imageKey.isEmpty() }
        val othersWithImg = others.filter { it.imageKey.isNotEmpty() }
        val othersNoImg = others.filter { it.imageKey.isEmpty() }
        // Priority runs matched-with-image, matched-without-image, others-with-image,
        // others-without-image, then the first two are taken. Example: one matched acupoint
        // without an image plus three others, one with an image, gives that matched acupoint and
        // the imaged other.
        val selected = (matchedWithImg + matchedNoImg + othersWithImg + othersNoImg).take(2)
        return MeridianPick(acupoints = selected, guasha = guasha)
    }

    /**
     * 为所有证型计算并写入tcmMeridianPicks
     */
    fun computeAndSetMeridianPicks() {
        // Without advice items the existing picks and their cache entry are left untouched.
        if (tcmMeridianAdvice.isEmpty()) return
        val resultMap = mutableMapOf<String, MeridianPick>()
        for (item in tcmMeridianAdvice) {
            val pick = computeSingleMeridianPick(item)
            // Keyed by the syndrome name the server returned.
            resultMap[item.syndrome] = pick
            // 证型别名同样指向该 pick
            for (alias in TcmMeridianSyndrome.aliasesForDbKey(item.syndrome)) {
                resultMap[alias] = pick
            }
        }
        // The map is replaced whole so Compose observers see the change; persisting then also
        // writes the alias keys.
        tcmMeridianPicks = resultMap
        persistMeridianPicks()
    }

    /**
     * 根据已保存的pick数据还原最终pick（按穴位名/刮痧路线名匹配）；
     * 无保存数据或保存的穴位都匹配不到时重新随机
     */
    fun applyPicksFromSaved(saved: Map<String, PersistedMeridianPick>) {
        // Saved picks cannot be matched without advice items, so nothing changes;
        // handleBackendPicks stashes instead for this case.
        if (tcmMeridianAdvice.isEmpty()) return
        val resultMap = mutableMapOf<String, MeridianPick>()
        for (item in tcmMeridianAdvice) {
            // Saved data is looked up only by the primary syndrome name; alias entries in the
            // saved map are not consulted.
            val saved_pick = saved[item.syndrome]
            val pick = if (saved_pick != null) {
                // Saved names keep their saved order, names no longer in the advice list are
                // dropped, and each name takes its first match.
                val matchedAcupoints = saved_pick.acupointNames.mapNotNull { name ->
                    item.acupoints.firstOrNull { it.acupointName == name }
                }.takeIf { it.isNotEmpty() }
                if (matchedAcupoints != null) {
                    // The route is null when none was saved or the saved route no longer exists;
                    // no random route is chosen in that case.
                    val guasha = if (saved_pick.guashaRouteName != null) {
                        item.guasha.firstOrNull { it.routeName == saved_pick.guashaRouteName }
                    } else null
                    MeridianPick(acupoints = matchedAcupoints, guasha = guasha)
                } else {
                    computeSingleMeridianPick(item) // 保存的穴位都匹配不到 → 重新随机
                }
            } else {
                computeSingleMeridianPick(item) // 没有保存数据 → 随机
            }
            // Aliases are re-added just as computeAndSetMeridianPicks does, so both paths yield
            // the same key set.
            resultMap[item.syndrome] = pick
            for (alias in TcmMeridianSyndrome.aliasesForDbKey(item.syndrome)) {
                resultMap[alias] = pick
            }
        }
        tcmMeridianPicks = resultMap
        // Persisting here also rewrites the cache after recomputed fallbacks, so the random
        // choices stay stable across restarts.
        persistMeridianPicks()
    }

    /**
     * Backend picks that arrived before tcmMeridianAdvice was loaded; cleared once applied or when
     * a forced fetch begins.
     */
    private var pendingBackendPicks: Map<String, PersistedMeridianPick>? = null

    /**
     * 如果存在待处理的后端picks且穴位数据已加载，立即应用
     * 返回值：true 表示已应用 pending picks；false 表示无 pending 或尚无穴位数据。
     */
    fun applyPendingBackendPicks(): Boolean {
        // With nothing pending this returns false right away.
        val picks = pendingBackendPicks ?: return false
        if (tcmMeridianAdvice.isEmpty()) return false // 数据未就绪，保留 pending
        // pending is cleared only after a successful apply, so a call before data is ready keeps
        // it for later.
        applyPicksFromSaved(picks)
        pendingBackendPicks = null
        return true
    }

    /**
     * 处理后端下发的 meridianPicks：穴位数据已加载则直接应用，否则暂存待后续应用
     */
    fun handleBackendPicks(json: org.json.JSONObject) {
        // Responses without a meridianPicks object are ignored.
        val picksRoot = json.optJSONObject("meridianPicks") ?: return
        val pickData = mutableMapOf<String, PersistedMeridianPick>()
        picksRoot.keys().forEach { key ->
            val syndromePick = picksRoot.optJSONObject(key) ?: return@forEach
            val namesArray = syndromePick.optJSONArray("acupointNames") ?: return@forEach
            val names = (0 until namesArray.length()).map { namesArray.getString(it) }
            // An empty route name is stored as no route.
            val guashaName = syndromePick.optString("guashaRouteName").takeIf { it.isNotEmpty() }
            pickData[key] = PersistedMeridianPick(names, guashaName)
        }
        // An all-invalid payload leaves current picks and any earlier pending picks untouched.
        if (pickData.isEmpty()) return
        // 穴位表为空时 applyPicksFromSaved 无法匹配，先暂存
        if (tcmMeridianAdvice.isEmpty()) {
            // A newer payload replaces any picks already pending.
            pendingBackendPicks = pickData
            return
        }
        applyPicksFromSaved(pickData)
    }

    /** 持久化当前穴位 picks */
    fun persistMeridianPicks() {
        // Every key in tcmMeridianPicks is written, alias keys included.
        val root = org.json.JSONObject()
        for ((syndrome, pick) in tcmMeridianPicks) {
            val item = org.json.JSONObject()
            val nameArray = org.json.JSONArray()
            for (ap in pick.acupoints) nameArray.put(ap.acupointName)
            item.put("acupointNames", nameArray)
            // The route name is omitted when there is no route; on load optString then returns
            // empty, which is read back as null.
            pick.guasha?.routeName?.let { item.put("guashaRouteName", it) }
            root.put(syndrome, item)
        }
        LocalCache.put("tcm_meridian_picks_v2", root.toString())
    }

    /** 从持久化存储恢复穴位 picks */
    fun loadPersistedMeridianPicks() {
        // Without a saved entry nothing is restored and picks are computed later on fetch.
        val jsonStr = LocalCache.get("tcm_meridian_picks_v2") ?: return
        try {
            val root = org.json.JSONObject(jsonStr)
            val data = mutableMapOf<String, PersistedMeridianPick>()
            // Same per-entry skipping rules as handleBackendPicks.
            for (syndrome in root.keys()) {
                val item = root.optJSONObject(syndrome) ?: continue
                val namesArray = item.optJSONArray("acupointNames") ?: continue
                val names = (0 until namesArray.length()).map { namesArray.getString(it) }
                val guashaName = item.optString("guashaRouteName").takeIf { it.isNotEmpty() }
                data[syndrome] = PersistedMeridianPick(names, guashaName)
            }
            // applyPicksFromSaved returns early while advice is empty, and unlike backend picks
            // these are not stashed.
            if (data.isNotEmpty()) {
                // This rewrites the same cache key, after any re-randomized fallbacks.
                applyPicksFromSaved(data)
            }
        } catch (_: Exception) {}
    }

    /**
     * 拉取证型穴位引导数据，缓存并写入tcmMeridianPicks。
     * 证型未变且已有数据时不重新请求（force=true 时强制重新请求并重新随机pick）。
     * 返回新计算的picks；未重新计算时返回 null。
     */
    suspend fun fetchMeridianAdvice(token: String?, syndromes: List<String>, force: Boolean): Map<String, MeridianPick>? {
        // An empty syndrome list returns null without touching state.
        if (syndromes.isEmpty()) return null
        // The combined key is both the request parameter and the cache-match key stored in
        // tcmMeridianAdviceSyndromes.
        val requestKey = TcmMeridianSyndrome.meridianRequestKey(syndromes)
        // 缓存命中且证型未变：不重新赋值tcmMeridianPicks
        if (!force && tcmMeridianAdviceSyndromes == requestKey && tcmMeridianAdvice.isNotEmpty()) {
            // 确保pending的后端picks被应用
            applyPendingBackendPicks()
            // Returns null even when pending picks were applied just above.
            return null
        }
        // 强制刷新时丢弃pending的后端picks
        if (force) {
            // A forced fetch re-randomizes picks, so any stashed backend picks are dropped first.
            pendingBackendPicks = null
        }

        return try {
            val resp = com.bellavia.ring.data.network.BackendApiClient.get(
                "/api/tcm/syndrome-meridian-advice",
                mapOf("syndrome" to requestKey),
                token
            )
            // Only code 0 with data counts as success; any other response returns null and keeps
            // the current state.
            if (resp.code == 0 && resp.data != null) {
                val items = parseMeridianAdviceData(resp.data)
                // An empty or unparseable payload keeps the previous advice and picks.
                if (items.isEmpty()) return null
                tcmMeridianAdvice = items
                tcmMeridianAdviceSyndromes = requestKey
                // 持久化到本地缓存（启动时从缓存恢复）
                val json = com.google.gson.Gson().toJson(items)
                // These cache entries are what restoreTcmFromCache reads on the next launch.
                LocalCache.put("tcm_meridian_advice", json)
                LocalCache.put("tcm_meridian_advice_syndromes", requestKey)
                // 非 force 时优先应用 pending 的后端 picks
                if (!force && applyPendingBackendPicks()) {
                    // Pending backend picks win over random ones, but the caller still gets null
                    // here.
                    return null
                } else {
                    // 无待处理picks → computeAndSetMeridianPicks
                    computeAndSetMeridianPicks()
                }
                // Returns the freshly computed picks, alias keys included, or null if the map
                // ended up empty.
                return tcmMeridianPicks.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } catch (_: Exception) {
            // Network and parsing failures are swallowed; state stays as before.
            null
        }
    }

    /** 拉取证型养生建议，写入 tcmHealthAdviceMap */
    suspend fun fetchHealthAdvice(token: String?, syndromes: List<String>) {
        if (syndromes.isEmpty()) return
        // The cache key is built from display names, while the request sends the backend key built
        // from TcmHealthSyndrome.requestKey.
        val cacheKey = syndromes.joinToString(",")
        // Same syndromes in the same order with a non-empty map means no request is made.
        if (tcmHealthAdviceSyndromes == cacheKey && tcmHealthAdviceMap.isNotEmpty()) return
        try {
            // 请求参数需先映射为后端的证型 key
            val resp = com.bellavia.ring.data.network.BackendApiClient.get(
                "/api/tcm/syndrome-health-advice",
                mapOf("syndrome" to TcmHealthSyndrome.requestKey(syndromes)),
                token
            )
            if (resp.code == 0 && resp.data != null) {
                // Results are stored only when non-empty, so a failed or empty response keeps the
                // previous advice.
                val result = parseHealthAdviceData(resp.data, syndromes)
                if (result.isNotEmpty()) {
                    tcmHealthAdviceMap = result
                    tcmHealthAdviceSyndromes = cacheKey
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * The response data is serialized back to JSON with Gson and reparsed with org.json, so it
     * works whatever object type the client produced. Any failure yields an empty list.
     */
    private fun parseMeridianAdviceData(data: Any?): List<SyndromeMeridianAdvice> {
        return try {
            val gson = com.google.gson.Gson()
            val json = gson.toJson(data)
            val root = org.json.JSONObject(json)
            val arr = root.optJSONArray("items") ?: return emptyList()
            val result = mutableListOf<SyndromeMeridianAdvice>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Items without a syndrome name are skipped.
                val syndrome = obj.optString("syndrome").takeIf { it.isNotEmpty() } ?: continue
                val organSystem = obj.optString("organSystem")
                val defaultMethod = obj.optString("defaultMethod")
                val acuImgKeys = parseStringArray(obj.optJSONArray("acupointImageKeys"))
                val acupoints = parseAcupoints(obj.optJSONArray("acupoints"))
                val guasha = parseGuasha(obj.optJSONArray("guasha"))
                result.add(SyndromeMeridianAdvice(
                    syndrome, organSystem, defaultMethod, acuImgKeys, acupoints, guasha
                ))
            }
            result
        } catch (_: Exception) { emptyList() }
    }

    /**
     * getJSONObject throws on a non-object entry, and that reaches the caller's catch, which
     * returns an empty list for the whole response.
     */
    private fun parseAcupoints(arr: org.json.JSONArray?): List<AcupointItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            AcupointItem(
                itemNo = obj.optInt("itemNo"),
                acupointName = obj.optString("acupointName"),
                acupointType = obj.optString("acupointType"),
                mainUse = obj.optString("mainUse"),
                tonifyMethod = obj.optString("tonifyMethod"),
                tonifySuitable = obj.optString("tonifySuitable"),
                purgeMethod = obj.optString("purgeMethod"),
                purgeSuitable = obj.optString("purgeSuitable"),
                safetyNote = obj.optString("safetyNote"),
                imageKey = obj.optString("imageKey")
            )
        }
    }

    private fun parseGuasha(arr: org.json.JSONArray?): List<GuashaItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            GuashaItem(
                itemNo = obj.optInt("itemNo"),
                routeName = obj.optString("routeName"),
                tonifyMethod = obj.optString("tonifyMethod"),
                tonifySuitable = obj.optString("tonifySuitable"),
                purgeMethod = obj.optString("purgeMethod"),
                purgeSuitable = obj.optString("purgeSuitable"),
                safetyNote = obj.optString("safetyNote")
            )
        }
    }

    /**
     * Entries are read with getString in array order.
     */
    private fun parseStringArray(arr: org.json.JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * 解析养生建议接口返回，映射为 Map<展示证型名, List<Triple<图标, 类别, 建议内容>>>
     * 处理流程：
     * 1. 按当前月份确定季节（春/夏秋冬），优先取当季数组，为空时回退 __all__
     * 2. 时辰类按当前时辰索引取一条，其余类别按一年中的第几天轮换
     * 3. 接口返回的证型名映射回传入的展示名
     */
    private fun parseHealthAdviceData(data: Any?, displaySyndromes: List<String>): Map<String, List<Triple<String, String, String>>> {
        return try {
            val gson = com.google.gson.Gson()
            val json = gson.toJson(data)
            val root = org.json.JSONObject(json)
            // No items array yields an empty map.
            val items = root.optJSONArray("items") ?: return emptyList<Pair<String, List<Triple<String, String, String>>>>().toMap()

            val now = java.util.Calendar.getInstance()
            // Calendar.MONTH is zero-based, so 1 is added to get 1–12.
            val month = now.get(java.util.Calendar.MONTH) + 1
            // Example: month 2 or 12 maps to 冬, month 4 to 春.
            val season = when { month in 3..5 -> "春"; month in 6..8 -> "夏"; month in 9..11 -> "秋"; else -> "冬" }
            // 按 DAY_OF_YEAR 取模，每天轮换
            val doy = now.get(java.util.Calendar.DAY_OF_YEAR) - 1
            // The hour uses 24-hour HOUR_OF_DAY, which the two-hour slot table below depends on.
            val hour = now.get(java.util.Calendar.HOUR_OF_DAY)
            // 时辰索引：子时（23-0点）为0，之后每两小时加一
            val timeIdx = when (hour) {
                // Example: hour 13 gives 7, hour 23 or 0 gives 0, and hours 21 and 22 fall to else
                // and give 11.
                23, 0 -> 0; 1, 2 -> 1; 3, 4 -> 2; 5, 6 -> 3; 7, 8 -> 4; 9, 10 -> 5
                11, 12 -> 6; 13, 14 -> 7; 15, 16 -> 8; 17, 18 -> 9; 19, 20 -> 10; else -> 11
            }

            // Each entry is (category name, icon, rotation index); only 时辰调序 rotates by time slot,
            // the others by day of year.
            val categories = listOf(
                Triple("情志调和", "🌸", doy),
                Triple("四时调护", "🌿", doy),
                Triple("时辰调序", "⏰", timeIdx),
                Triple("饮膳调中", "🫖", doy),
                Triple("导引调形", "🧘", doy)
            )

            val result = mutableMapOf<String, List<Triple<String, String, String>>>()
            // 映射表：dbKey → 展示名（接口返回的 syndrome 可能是中文名或拼音 key）
            val dbKeyToDisplay = mutableMapOf<String, String>()
            // If two display names resolve to the same backend key, the later one wins.
            for (s in displaySyndromes) dbKeyToDisplay[TcmHealthSyndrome.resolveDbKey(s)] = s

            for (i in 0 until items.length()) {
                val obj = items.getJSONObject(i)
                // The returned name is tried as a backend key, then resolved and tried again, then
                // matched by scanning the display names; if nothing matches, the raw name is used
                // as the map key.
                val rawSyndrome = obj.optString("syndrome").takeIf { it.isNotEmpty() } ?: continue
                // 优先显示名直接命中，再 dbKey 命中
                val syndrome = dbKeyToDisplay[rawSyndrome]
                    ?: dbKeyToDisplay[TcmHealthSyndrome.resolveDbKey(rawSyndrome)]
                    ?: displaySyndromes.firstOrNull { TcmHealthSyndrome.resolveDbKey(it) == rawSyndrome }
                    ?: rawSyndrome
                val adviceObj = obj.optJSONObject("advice") ?: continue
                val categoryList = mutableListOf<Triple<String, String, String>>()

                // Categories missing from advice are skipped.
                for ((catName, catIcon, indexForAll) in categories) {
                    val catObj = adviceObj.optJSONObject(catName) ?: continue
                    // 优先当季数组，为空时回退 __all__
                    val methods = catObj.optJSONArray(season)?.let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }
                    }
                    // The season array is used only if present and non-empty; otherwise __all__ is
                    // used, and if that is missing too the category is skipped.
                    val pool = if (methods != null && methods.isNotEmpty()) {
                        methods
                    } else {
                        // This continue skips to the next category from inside the if-expression.
                        val allArr = catObj.optJSONArray("__all__") ?: continue
                        (0 until allArr.length()).map { allArr.getString(it) }
                    }
                    if (pool.isEmpty()) continue
                    // Modulo keeps the index in range. Example: day index 40 with 3 entries gives
                    // 40 % 3 = 1, the second entry; time slot 7 with 12 entries gives entry 7.
                    val idx = indexForAll % pool.size
                    // The triple is stored as (icon, name, content), a different order from the
                    // categories list.
                    categoryList.add(Triple(catIcon, catName, pool[idx]))
                }

                // A syndrome whose categories all yield nothing is left out of the result.
                if (categoryList.isNotEmpty()) {
                    result[syndrome] = categoryList
                }
            }
            result
        } catch (_: Exception) { emptyMap() }
    }

    // ========== 智能辨证：当前生效的证型 ==========
    // 取 tcmPattern（为空时取缓存快照中的 pattern）主+次中的第一个非正常证型；
    // 无分析数据或无 pattern 时返回 null。
    fun resolveWellnessActiveSyndrome(): String? {
        // The snapshot is null when the status is updated or there is no usable cache.
        val snapshot = parseTcmRingAnalysisCache()
        // Either live data or a cached analysis is required.
        if (!tcmHasApiData && (snapshot == null || !snapshot.hasData)) return null
        // The in-memory pattern is preferred; the cached one is used only when it is null.
        val activePattern = tcmPattern ?: snapshot?.pattern ?: return null
        val isNonNormal = { s: String -> s.isNotEmpty() && !s.contains("正常") && !s.contains("平和") }
        val nonNormal = (listOf(activePattern.primary) + activePattern.secondaryList).filter(isNonNormal)
        // First abnormal entry in primary-then-secondary order; null when all are normal or empty.
        return nonNormal.firstOrNull()  // 取主证
    }

    // ========== 好友：状态 + 操作方法 ==========
    /** 我关注的好友列表 */
    var peerFollowing by mutableStateOf<List<PeerConnection>>(emptyList())
    /** 收到的好友请求（待处理） */
    var peerIncomingRequests by mutableStateOf<List<PeerRequest>>(emptyList())
    /** 关注好友的健康摘要 map: key = userId */
    var peerHealthSummaries by mutableStateOf<Map<String, PeerHealthSummary>>(emptyMap())

    /** 拉取好友数据 */
    suspend fun fetchPeerData(token: String?) {
        // No token means nothing is fetched.
        if (token == null) return
        try {
            // Both lists are requested before either is applied, so an exception in either call
            // leaves both lists unchanged.
            val followingResp = com.bellavia.ring.data.network.BackendApiClient.get("/api/peer/following", emptyMap(), token)
            val requestsResp = com.bellavia.ring.data.network.BackendApiClient.get("/api/peer/requests/incoming", emptyMap(), token)
            if (followingResp.code == 0) {
                val newFollowing = parsePeerConnectionList(followingResp.data)
                // Summaries are then fetched one peer at a time, in list order.
                peerFollowing = newFollowing
                // 逐个拉取健康摘要
                for (peer in newFollowing) fetchPeerHealthSummary(peer.userId, token)
            }
            // Incoming requests update independently of the following list's result.
            if (requestsResp.code == 0) peerIncomingRequests = parsePeerRequestList(requestsResp.data)
        } catch (_: Exception) {}
    }

    /**
     * A failure for one peer is swallowed here, so the remaining peers in fetchPeerData still
     * load.
     */
    private suspend fun fetchPeerHealthSummary(userId: String, token: String) {
        try {
            val resp = com.bellavia.ring.data.network.BackendApiClient.get("/api/peer/health-summary/$userId", emptyMap(), token)
            if (resp.code != 0 || resp.data == null) return
            val gson = com.google.gson.Gson()
            val json = gson.toJson(resp.data)
            val root = org.json.JSONObject(json)
            val metricsArr = root.optJSONArray("metrics")
            // Metrics with both label and value empty are dropped; changeUp is null when the field
            // is missing or JSON null.
            val metrics = if (metricsArr != null) {
                (0 until metricsArr.length()).mapNotNull { i ->
                    val m = metricsArr.getJSONObject(i)
                    val label = m.optString("label"); val value = m.optString("value"); val unit = m.optString("unit")
                    if (label.isEmpty() && value.isEmpty()) null
                    else PeerMetric(label, value, unit, if (m.has("changeUp") && !m.isNull("changeUp")) m.optBoolean("changeUp") else null)
                }
            } else emptyList()
            // Empty syndrome strings are dropped.
            val weekArr = root.optJSONArray("weekSyndromes")
            val weekSyndromes = if (weekArr != null) {
                (0 until weekArr.length()).mapNotNull { i -> weekArr.optString(i).takeIf { it.isNotEmpty() } }
            } else emptyList()
            // A new map is built with this peer's entry replacing any earlier one; entries for
            // peers no longer followed are not removed here.
            peerHealthSummaries = peerHealthSummaries + (userId to PeerHealthSummary(
                userId = userId,
                maskedPhone = root.optString("maskedPhone"),
                nickname = root.optString("nickname").takeIf { it.isNotEmpty() },
                metrics = metrics,
                latestSyndrome = root.optString("latestSyndrome"),
                latestDate = root.optString("latestDate"),
                weekSyndromes = weekSyndromes
            ))
        } catch (_: Exception) {}
    }

    /**
     * 发送好友请求，返回 (success, errorMsg)
     */
    suspend fun sendPeerRequest(phone: String, token: String?): Pair<Boolean, String> {
        // A missing token fails at once without a request.
        if (token == null) return Pair(false, "未登录")
        return try {
            // Success is code 0 with an empty error message.
            val resp = com.bellavia.ring.data.network.BackendApiClient.post("/api/peer/request", mapOf("phone" to phone), token)
            if (resp.code == 0) return Pair(true, "")
            // 提取 errorMsg
            val d = resp.data
            // The error text comes from data.message first, then the response message, then a
            // fixed fallback.
            val msg = if (d != null) { val o = org.json.JSONObject(com.google.gson.Gson().toJson(d)); o.optString("message") } else ""
            Pair(false, if (msg.isNullOrEmpty()) resp.message.ifEmpty { "发送失败，请稍后重试" } else msg)
        } catch (_: Exception) {
            Pair(false, "发送失败，请稍后重试")
        }
    }

    /** 同意或拒绝好友请求 */
    suspend fun respondToPeerRequest(id: Int, accept: Boolean, token: String?) {
        if (token == null) return
        // The path segment picks between the accept and reject endpoints.
        val path = if (accept) "accept" else "reject"
        try {
            val resp = com.bellavia.ring.data.network.BackendApiClient.put("/api/peer/requests/$id/$path", emptyMap(), token)
            // Local lists change only after the server reports code 0.
            if (resp.code != 0) return
        } catch (_: Exception) { return }
        try {
            // The handled request is removed locally; an accept then refetches all peer data so
            // the new connection and its summary appear.
            peerIncomingRequests = peerIncomingRequests.filter { it.id != id }
            if (accept) fetchPeerData(token)
        } catch (_: Exception) {}
    }

    /** 删除好友关注 */
    suspend fun unfollowPeer(userId: String, token: String?) {
        if (token == null) return
        try {
            // If the delete fails or is rejected, local lists keep the peer.
            if (com.bellavia.ring.data.network.BackendApiClient.delete("/api/peer/following/$userId", token).code != 0) return
        } catch (_: Exception) { return }
        try {
            // Both the following list and the summary map drop the peer, keeping them in step.
            peerFollowing = peerFollowing.filter { it.userId != userId }
            peerHealthSummaries = peerHealthSummaries - userId
        } catch (_: Exception) {}
    }

    /**
     * A JSONArray is returned as-is and a List is re-serialized. Any other value must serialize to
     * an object with a list array; otherwise parsing throws and null is returned.
     */
    private fun extractResponseArray(data: Any?): org.json.JSONArray? {
        if (data == null) return null
        return try {
            when (data) {
                is org.json.JSONArray -> data
                is List<*> -> org.json.JSONArray(com.google.gson.Gson().toJson(data))
                else -> {
                    val raw = org.json.JSONObject(com.google.gson.Gson().toJson(data))
                    raw.optJSONArray("list") ?: org.json.JSONArray(com.google.gson.Gson().toJson(data))
                }
            }
        } catch (_: Exception) { null }
    }

    /**
     * Entries need a userId and maskedPhone; the nickname is optional and stored as null when
     * empty.
     */
    private fun parsePeerConnectionList(data: Any?): List<PeerConnection> {
        val arr = extractResponseArray(data) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.getJSONObject(i)
            val id = obj.optInt("id")
            val userId = obj.optString("userId")
            val maskedPhone = obj.optString("maskedPhone")
            val createdAt = obj.optString("createdAt")
            if (userId.isEmpty() || maskedPhone.isEmpty()) null
            else PeerConnection(id, userId, maskedPhone, obj.optString("nickname").takeIf { it.isNotEmpty() }, createdAt)
        }
    }

    /**
     * Entries without a sender id or masked phone are dropped.
     */
    private fun parsePeerRequestList(data: Any?): List<PeerRequest> {
        val arr = extractResponseArray(data) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.getJSONObject(i)
            val id = obj.optInt("id")
            val fromUserId = obj.optString("fromUserId")
            val fromMaskedPhone = obj.optString("fromMaskedPhone")
            val createdAt = obj.optString("createdAt")
            if (fromUserId.isEmpty() || fromMaskedPhone.isEmpty()) null
            else PeerRequest(id, fromUserId, fromMaskedPhone, createdAt)
        }
    }

}
