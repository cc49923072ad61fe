/*
 * Fetches another user's health metrics and organ trend data from two backend endpoints and turns
 * them into `ZhijiMetric` and `OrganRadarData` models for display. `loadPeerBodyMind` is the entry
 * point. It builds query parameters for the chosen period, calls each endpoint in its own try
 * block, and hands each successful payload to a parser. Each parser first normalizes the payload
 * to a `JSONObject` with `apiDataToJsonObject`. For the DAY period, both parsers find today's
 * trend bucket and read per-day arrays at that index; for WEEK and MONTH they rely mostly on
 * server-computed values. `buildPeerOrganData` can then pad the organ list to the fixed five-organ
 * layout.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color
import com.google.gson.Gson
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.zhijiTextSecondary
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; each parse reads `LocalDate.now()` itself, so results depend on the
 * device clock at call time.
 */
object ZhijiPeerDataEngine {

    /** 他人版固定展示的五个器官 */
    private val organNames = listOf("肝", "心", "脾", "肺", "肾")

    /**
     * Always returns five entries in `organNames` order, matched by exact name. Input names
     * outside the list are dropped, and a duplicated name keeps the last occurrence because of
     * `associateBy`. Example: input [心, 胃] gives placeholders for 肝, 脾, 肺 and 肾, the original 心
     * entry, and no 胃.
     */
    fun buildPeerOrganData(organs: List<OrganRadarData>): List<OrganRadarData> {
        val byName = organs.associateBy { it.name }
        return organNames.map { name ->
            byName[name] ?: OrganRadarData(
                name = name,
                shortStatus = "--",
                primarySyndrome = null,
                score = null,
                prevScore = null,
                diagnosis = "",
            )
        }
    }

    /** 他人版器官是否有可展示的证型 */
    fun hasPeerOrganData(organs: List<OrganRadarData>): Boolean =
        organs.any { o ->
            o.primarySyndrome?.isNotBlank() == true || o.syndromes.any { it.isNotBlank() }
        }

    /**
     * The `when` has no else branch, so adding a new `ZhijiPeriod` value forces this hint text to
     * be extended.
     */
    fun peerOrganEmptyHint(period: ZhijiPeriod): String = when (period) {
        ZhijiPeriod.DAY -> "暂无今日记录"
        ZhijiPeriod.WEEK -> "暂无本周记录"
        ZhijiPeriod.MONTH -> "暂无本月记录"
    }

    /**
     * Sends two requests one after the other with the same token and userId. Each one fills its
     * own list independently, so a result can be partial.
     */
    suspend fun loadPeerBodyMind(
        token: String,
        userId: String,
        period: ZhijiPeriod,
    ): PeerBodyMindResult {
        // For DAY the metrics endpoint gets `period=day`, while the trend endpoint always gets the
        // granularity/length form.
        val metricQuery = peerHealthMetricsQueryParams(period)
        val trendQuery = peerStatsQueryParams(period)

        var metrics = emptyList<ZhijiMetric>()
        var organs = emptyList<OrganRadarData>()
        var metricsOk = false
        var trendOk = false

        // Any exception leaves `metrics` empty and `metricsOk` false, so a thrown request counts
        // the same as a failed one.
        try {
            val res = BackendApiClient.get("/api/peer/health-metrics/$userId", metricQuery, token)
            if (res.isSuccess && res.data != null) {
                // The flag is set before parsing, so a response that parses to an empty list still
                // counts as a success.
                metricsOk = true
                metrics = parsePeerMetrics(res.data, period)
            }
        } catch (e: Exception) {
        }

        try {
            val res = BackendApiClient.get("/api/peer/tcm-organ-trend/$userId", trendQuery, token)
            if (res.isSuccess && res.data != null) {
                trendOk = true
                organs = parsePeerOrgans(res.data, period)
            }
        } catch (e: Exception) {
        }

        // `failed` is true only when neither call succeeded; if one succeeds, the other's list is
        // simply empty.
        return PeerBodyMindResult(
            metrics = metrics,
            organs = organs,
            failed = !metricsOk && !trendOk,
        )
    }

    private fun peerHealthMetricsQueryParams(period: ZhijiPeriod): Map<String, String> = when (period) {
        ZhijiPeriod.DAY -> mapOf("period" to "day")
        else -> peerStatsQueryParams(period)
    }

    /**
     * Asks for daily buckets. DAY requests 4 of them, which matches the today-minus-3 window in
     * `peerDatesForPeriod`; WEEK requests 7 and MONTH 30.
     */
    private fun peerStatsQueryParams(period: ZhijiPeriod): Map<String, String> {
        val length = when (period) {
            ZhijiPeriod.DAY -> 4
            ZhijiPeriod.WEEK -> 7
            ZhijiPeriod.MONTH -> 30
        }
        return mapOf("granularity" to "day", "length" to length.toString())
    }

    /** 当前日期所在趋势桶的下标，找不到时取最后一个 */
    private fun peerTodayBucketIndex(dict: JSONObject, today: LocalDate = LocalDate.now()): Int? {
        val buckets = ZhijiSyndromeFrequencyScore.parseTrendBuckets(dict, today)
        if (buckets.isEmpty()) return null
        // Both bucket ends are inclusive. Example: if the buckets cover days 1–4 and today is day
        // 5, no bucket matches and index 3 is returned.
        val idx = buckets.indexOfFirst { bucket ->
            !today.isBefore(bucket.startDate) && !today.isAfter(bucket.endDate)
        }
        return if (idx >= 0) idx else buckets.lastIndex
    }

    /**
     * Reads each metric from the `JSONObject` view, but reads its trend from the raw Map view at
     * the same position `i` when the payload is a Map.
     */
    private fun parsePeerMetrics(raw: Any?, period: ZhijiPeriod): List<ZhijiMetric> {
        val json = apiDataToJsonObject(raw) ?: return emptyList()
        val arr = json.optJSONArray("metrics") ?: return emptyList()
        val metricMaps = extractMetricMaps(raw)
        val label = ZhijiDataEngine.periodLabel(period)
        val today = LocalDate.now()
        // Only DAY resolves today's bucket; for other periods the index stays null, which also
        // sends them down the server-value branch below.
        val peerTodayIdx = if (period == ZhijiPeriod.DAY) peerTodayBucketIndex(json, today) else null
        val metrics = mutableListOf<ZhijiMetric>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val id = m.optString("id")
            // Entries without an id are dropped, and sleep is hidden entirely on the DAY view.
            if (id.isEmpty()) continue
            if (id == "sleep" && period == ZhijiPeriod.DAY) continue
            var name = m.optString("label", id)
            if (id == "sleep") name = "夜间睡眠"
            if (id == "steps" && period == ZhijiPeriod.DAY) name = "步数"
            val trendArr = readPeerTrendArray(m, metricMaps?.getOrNull(i))
            var change = ""
            var changeIsUp: Boolean? = null
            var value: String
            // The DAY value comes from today's trend bucket when that value is positive. A missing
            // or zero step count shows "--" rather than the server value; other ids fall back to
            // `parsePeerMetricValue`.
            if (period == ZhijiPeriod.DAY && peerTodayIdx != null && trendArr != null) {
                val todayVal = peerTrendDoubleAt(trendArr, peerTodayIdx)
                value = if (todayVal != null && todayVal > 0.0) {
                    formatPeerMetricTrendValue(id, todayVal)
                } else if (id == "steps") {
                    "--"
                } else {
                    parsePeerMetricValue(m, id)
                }
                // The comparison skips earlier zero or missing buckets. Example: a trend of [5000,
                // 0, 6200, 7000] with today at index 3 compares against index 2, so delta = 800,
                // shown as "+800" followed by the unit.
                val prevIdx = peerPreviousTrendIndex(trendArr, peerTodayIdx)
                val prevVal = prevIdx?.let { peerTrendDoubleAt(trendArr, it) }
                if (todayVal != null && todayVal > 0.0 &&
                    prevVal != null && prevVal > 0.0
                ) {
                    val delta = todayVal - prevVal
                    val unit = m.optString("unit", "")
                    val diffText = when (id) {
                        "sleep" -> {
                            val mins = delta.toInt()
                            val sign = if (mins >= 0) "+" else ""
                            "$sign$mins\u5206"
                        }
                        "stress", "steps", "heartRate" -> {
                            // Truncates toward zero while the sign comes from the unrounded delta.
                            // A delta of 0.6 shows "+0", and a delta of -0.4 shows "0" with no
                            // sign.
                            val n = delta.toInt()
                            val sign = if (delta >= 0) "+" else ""
                            "$sign$n$unit"
                        }
                        else -> {
                            // Formats with the default locale, so the decimal separator follows
                            // device settings.
                            val sign = if (delta >= 0) "+" else ""
                            "$sign${String.format("%.1f", delta)}$unit"
                        }
                    }
                    change = "较上$label $diffText"
                    changeIsUp = when {
                        // An exact zero delta leaves the direction null, meaning neutral.
                        delta > 0.0 -> true
                        delta < 0.0 -> false
                        else -> null
                    }
                }
            } else {
                // This branch covers non-DAY periods and DAY without a trend or today index. It
                // uses server values: `optInt` truncates a fractional change, and the arrow comes
                // from `changeDirection`, not from the sign of the number.
                value = parsePeerMetricValue(m, id)
                // `isNull` is also true for an absent key, so a metric without "change" gets no
                // change text and a null direction.
                val chNum = if (!m.isNull("change")) m.optInt("change") else null
                val chUnit = m.optString("changeUnit", "")
                val dir = m.optString("changeDirection", "neutral")
                if (chNum != null) {
                    change = "较上$label ${if (chNum >= 0) "+" else ""}$chNum$chUnit"
                    changeIsUp = when (dir) {
                        "up" -> true
                        "down" -> false
                        else -> null
                    }
                }
            }
            val unit = m.optString("unit", "")
            // The sparkline uses the same trend array and today index as the value, so the two
            // stay consistent for DAY.
            val trendData = peerMetricSparkPoints(trendArr, period, peerTodayIdx)
            metrics.add(
                ZhijiMetric(
                    icon = peerMetricIcon(id),
                    label = name,
                    value = value,
                    unit = unit,
                    changeText = change,
                    changeUp = changeIsUp,
                    points = trendData,
                    color = peerMetricColor(id),
                ),
            )
        }
        return metrics
    }

    /**
     * Works only when the raw payload is a Map whose "metrics" value is a List; entries that are
     * not maps are dropped.
     */
    private fun extractMetricMaps(raw: Any?): List<Map<String, Any?>>? {
        @Suppress("UNCHECKED_CAST")
        val root = raw as? Map<String, Any?> ?: return null
        val list = root["metrics"] as? List<*> ?: return null
        return list.filterIsInstance<Map<String, Any?>>()
    }

    /**
     * Prefers the raw map's trend list and rebuilds it as a `JSONArray`. Nulls become
     * `JSONObject.NULL` so `isNull` recognizes them; non-numeric items become strings, which
     * `optDouble` later parses or turns into NaN. Falls back to the JSON "trend" field.
     */
    private fun readPeerTrendArray(metric: JSONObject, metricMap: Map<String, Any?>? = null): JSONArray? {
        if (metricMap != null) {
            val raw = metricMap["trend"]
            if (raw is List<*>) {
                val trendArr = JSONArray()
                raw.forEach { item ->
                    when (item) {
                        null -> trendArr.put(JSONObject.NULL)
                        is Number -> trendArr.put(item)
                        else -> trendArr.put(item.toString())
                    }
                }
                return trendArr
            }
        }
        return metric.optJSONArray("trend")
    }

    /**
     * Returns null for an out-of-range index, a JSON null or a non-numeric value (NaN). Zero is
     * returned as 0.0, so callers filter out non-positive values themselves.
     */
    private fun peerTrendDoubleAt(trendArr: JSONArray, index: Int): Double? {
        if (index < 0 || index >= trendArr.length()) return null
        if (trendArr.isNull(index)) return null
        val v = trendArr.optDouble(index)
        return if (v.isNaN()) null else v
    }

    private fun peerPreviousTrendIndex(trendArr: JSONArray, todayIdx: Int): Int? {
        // When `todayIdx` is 0 the range is empty and the result is null, so no change text is
        // produced.
        for (i in (todayIdx - 1) downTo 0) {
            val v = peerTrendDoubleAt(trendArr, i)
            if (v != null && v > 0.0) return i
        }
        return null
    }

    private fun peerMetricSparkPoints(
        trendArr: JSONArray?,
        period: ZhijiPeriod,
        todayIdx: Int?,
    ): List<Float> {
        if (trendArr == null) return emptyList()
        // DAY keeps only positive values up to today, so the list may be shorter than the bucket
        // count. Other periods keep every bucket and use 0 for gaps. Example: [3, null, 0, 5] with
        // today at index 3 gives [3, 5] for DAY and [3, 0, 0, 5] otherwise.
        return if (period == ZhijiPeriod.DAY && todayIdx != null) {
            (0..todayIdx).mapNotNull { i ->
                peerTrendDoubleAt(trendArr, i)?.toFloat()?.takeIf { it > 0f }
            }
        } else {
            (0 until trendArr.length()).map { i -> peerTrendDoubleAt(trendArr, i)?.toFloat() ?: 0f }
        }
    }

    /**
     * Score priority: today's `scoreHistory` bucket on DAY, then the newest positive entry
     * confidence in the period, then `avgScore`, then `score`. After that the score is null when
     * `analysisCount` is explicitly 0, and 60 otherwise. Server fractions are scaled ×100, so 0.72
     * becomes 72.
     */
    private fun parsePeerOrgans(raw: Any?, period: ZhijiPeriod): List<OrganRadarData> {
        val json = apiDataToJsonObject(raw) ?: return emptyList()
        val arr = json.optJSONArray("organs") ?: return emptyList()
        if (arr.length() == 0) return emptyList()
        val organMaps = extractOrganMaps(raw)
        val today = LocalDate.now()
        val peerTodayIdx = if (period == ZhijiPeriod.DAY) peerTodayBucketIndex(json, today) else null
        val entriesByDate = parsePeerEntriesByDate(json)
        val organs = mutableListOf<OrganRadarData>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Stripping the "系统" suffix lets "肝系统" match both `organNames` and the keys from
            // `parsePeerEntriesByDate`.
            val name = o.optString("name").removeSuffix("系统").takeIf { it.isNotEmpty() } ?: continue
            val syndromeList = readPeerLatestSyndromes(o, organMaps?.getOrNull(i))
            // The first syndrome becomes the primary one; an empty list leaves it null.
            val syndrome = syndromeList.firstOrNull()
            val scoreHistory = o.optJSONArray("scoreHistory")
            val periodScoreFromEntries = peerEntryScoreForPeriod(period, today, entriesByDate, name)
            var score: Float? = null
            if (period == ZhijiPeriod.DAY && peerTodayIdx != null && scoreHistory != null) {
                if (peerTodayIdx < scoreHistory.length() && !scoreHistory.isNull(peerTodayIdx)) {
                    val v = scoreHistory.optDouble(peerTodayIdx)
                    if (!v.isNaN() && v > 0.0) {
                        score = (v * 100.0).toFloat()
                    }
                }
            }
            if (score == null) {
                score = when {
                    periodScoreFromEntries != null -> periodScoreFromEntries
                    !o.isNull("avgScore") -> (o.optDouble("avgScore") * 100.0).toFloat()
                    !o.isNull("score") -> (o.optDouble("score") * 100.0).toFloat()
                    // `optInt` defaults to -1, so a missing `analysisCount` still yields the
                    // default of 60.
                    json.optInt("analysisCount", -1) == 0 -> null
                    else -> 60f
                }
            }
            var prevScore: Float? = null
            // 日视图且前一天有记录时只取前一天的分值，否则回退到 prevScore / 历史分值
            if (period == ZhijiPeriod.DAY && peerTodayIdx != null && peerTodayIdx > 0 &&
                scoreHistory != null && peerTodayIdx - 1 < scoreHistory.length() &&
                !scoreHistory.isNull(peerTodayIdx - 1)
            ) {
                // A zero or NaN in the previous bucket leaves `prevScore` null here, with no
                // fallback to the other sources.
                val v = scoreHistory.optDouble(peerTodayIdx - 1)
                if (!v.isNaN() && v > 0.0) {
                    prevScore = (v * 100.0).toFloat()
                }
            } else {
                prevScore = when {
                    !o.isNull("prevScore") -> (o.optDouble("prevScore") * 100.0).toFloat()
                    else -> {
                        val hist = scoreHistory ?: o.optJSONArray("scoreHistory")
                        if (hist != null && hist.length() > 1) {
                            var found: Float? = null
                            // Starts from the second-to-last entry because the last one is treated
                            // as the current score. Example: [0.6, 0, 0.8] skips index 1 (zero)
                            // and yields 60.
                            for (idx in hist.length() - 2 downTo 0) {
                                if (hist.isNull(idx)) continue
                                val v = hist.optDouble(idx)
                                if (!v.isNaN() && v > 0.0) {
                                    found = (v * 100.0).toFloat()
                                    break
                                }
                            }
                            found
                        } else null
                    }
                }
            }
            val status = o.optString("shortStatus", "--")
            organs.add(
                OrganRadarData(
                    name,
                    status,
                    syndrome,
                    score,
                    prevScore,
                    o.optString("diagnosis", ""),
                    score,
                    prevScore,
                    syndromes = syndromeList,
                ),
            )
        }
        return organs
    }

    /**
     * Passes a `JSONObject` through unchanged; any other value is serialized with Gson and
     * reparsed. If the result is not a JSON object, null is returned and the parsers produce empty
     * lists.
     */
    private fun apiDataToJsonObject(raw: Any?): JSONObject? {
        if (raw == null) return null
        if (raw is JSONObject) return raw
        return runCatching {
            val json = Gson().toJson(raw)
            JSONObject(json)
        }.getOrNull()
    }

    private fun extractOrganMaps(raw: Any?): List<Map<String, Any?>>? {
        @Suppress("UNCHECKED_CAST")
        val root = raw as? Map<String, Any?> ?: return null
        val list = root["organs"] as? List<*> ?: return null
        return list.filterIsInstance<Map<String, Any?>>()
    }

    /**
     * Checks the raw map first, then the JSON field; returns an empty list when neither holds a
     * non-blank syndrome.
     */
    private fun readPeerLatestSyndromes(organ: JSONObject, organMap: Map<String, Any?>? = null): List<String> {
        if (organMap != null) {
            parseSyndromeListValue(organMap["latestSyndromes"])?.let { from ->
                if (from.isNotEmpty()) return from
            }
        }
        if (organ.has("latestSyndromes") && !organ.isNull("latestSyndromes")) {
            parseSyndromeListValue(organ.opt("latestSyndromes"))?.let { from ->
                if (from.isNotEmpty()) return from
            }
        }
        return emptyList()
    }

    /**
     * Returns null instead of an empty list when nothing non-blank remains, and wraps a single
     * string as a one-item list; all items are trimmed.
     */
    private fun parseSyndromeListValue(raw: Any?): List<String>? = when (raw) {
        null -> null
        JSONObject.NULL -> null
        is JSONArray ->
            (0 until raw.length())
                .mapNotNull { i -> raw.optString(i).trim().takeIf { it.isNotEmpty() } }
                .takeIf { it.isNotEmpty() }
        is List<*> ->
            raw.mapNotNull { it?.toString()?.trim()?.takeIf { s -> s.isNotEmpty() } }
                .takeIf { it.isNotEmpty() }
        is String -> raw.trim().takeIf { it.isNotEmpty() }?.let { listOf(it) }
        else -> null
    }

    /** [entries] 每日辨证证型（organs[].syndromes）与 confidence（organs[].confidence） */
    private fun parsePeerEntriesByDate(
        json: JSONObject,
    ): Map<String, Map<String, PeerEntryOrgan>> {
        // Builds a date → organ name → entry map. Repeated dates merge into the same inner map,
        // and a repeated organ on one date keeps the last one.
        val entries = json.optJSONArray("entries") ?: return emptyMap()
        val map = mutableMapOf<String, MutableMap<String, PeerEntryOrgan>>()
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            // The date stays an unparsed string here; dates that cannot be parsed are dropped
            // later in `peerDatesForPeriod`.
            val date = entry.optString("date").takeIf { it.isNotEmpty() } ?: continue
            val organArr = entry.optJSONArray("organs") ?: continue
            val organMap = map.getOrPut(date) { mutableMapOf() }
            for (j in 0 until organArr.length()) {
                val o = organArr.getJSONObject(j)
                val name = o.optString("name").removeSuffix("系统").takeIf { it.isNotEmpty() } ?: continue
                val syndromesArr = o.optJSONArray("syndromes")
                val syndromes = if (syndromesArr != null) {
                    (0 until syndromesArr.length()).mapNotNull { k ->
                        syndromesArr.optString(k)?.takeIf { it.isNotEmpty() }
                    }
                } else {
                    emptyList()
                }
                // A missing or null confidence is stored as null, which `peerEntryScoreForPeriod`
                // skips.
                val confidence = if (!o.isNull("confidence")) {
                    o.optDouble("confidence").toFloat()
                } else {
                    null
                }
                organMap[name] = PeerEntryOrgan(
                    syndromes = syndromes,
                    confidence = confidence,
                )
            }
        }
        return map
    }

    private fun peerEntryScoreForPeriod(
        period: ZhijiPeriod,
        today: LocalDate,
        entriesByDate: Map<String, Map<String, PeerEntryOrgan>>,
        organName: String,
    ): Float? {
        // Walks from the newest date backward and takes the first positive confidence for this
        // organ. Example: 0.85 becomes 85.
        val dates = peerDatesForPeriod(period, today, entriesByDate.keys)
        for (date in dates.asReversed()) {
            val organ = entriesByDate[date]?.get(organName) ?: continue
            organ.confidence?.takeIf { it > 0f }?.let { return it * 100f }
        }
        return null
    }

    private fun peerDatesForPeriod(
        period: ZhijiPeriod,
        today: LocalDate,
        availableDates: Set<String>,
    ): List<String> {
        // DAY covers today and the three days before it, WEEK starts on this week's Monday, and
        // MONTH starts on the 1st. Example: on a Wednesday, the WEEK range begins two days
        // earlier.
        val rangeStart = when (period) {
            ZhijiPeriod.DAY -> today.minusDays(3)
            ZhijiPeriod.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            ZhijiPeriod.MONTH -> today.withDayOfMonth(1)
        }
        // Only strings that `LocalDate.parse` accepts survive, and those are ISO yyyy-MM-dd, so
        // sorting the strings is chronological. Future dates are excluded.
        return availableDates
            .filter { dateStr ->
                val d = runCatching { LocalDate.parse(dateStr) }.getOrNull() ?: return@filter false
                !d.isBefore(rangeStart) && !d.isAfter(today)
            }
            .sorted()
    }

    /**
     * Stress shows as an integer when whole and otherwise one decimal, temperature always shows
     * one decimal, and other ids show whole numbers without ".0". Example: 98.0 → "98", 97.5 →
     * "97.5".
     */
    private fun formatPeerMetricTrendValue(id: String, raw: Double): String = when (id) {
        "sleep" -> formatPeerSleepMinutes(raw)
        "stress" -> if (raw == raw.toLong().toDouble()) raw.toLong().toString() else String.format("%.1f", raw)
        "temperature" -> String.format("%.1f", raw)
        else -> if (raw == raw.toLong().toDouble()) raw.toLong().toString() else raw.toString()
    }

    /**
     * Tries, in order: a non-empty string or numeric "value", then a positive "rawValue", then a
     * positive "rawMinutes" for sleep only. If all fail the result is "--". Numeric sleep values
     * are treated as minutes.
     */
    private fun parsePeerMetricValue(m: JSONObject, id: String): String {
        if (!m.isNull("value")) {
            when (val raw = m.opt("value")) {
                is String -> if (raw.isNotEmpty()) return raw
                is Number -> return if (id == "sleep") {
                    formatPeerSleepMinutes(raw.toDouble())
                } else {
                    val d = raw.toDouble()
                    if (d == d.toLong().toDouble()) raw.toLong().toString() else raw.toString()
                }
            }
        }
        if (!m.isNull("rawValue")) {
            val raw = m.optDouble("rawValue")
            if (!raw.isNaN() && raw > 0.0) {
                return if (id == "sleep") {
                    formatPeerSleepMinutes(raw)
                } else {
                    if (raw == raw.toLong().toDouble()) raw.toLong().toString() else raw.toString()
                }
            }
        }
        if (id == "sleep" && !m.isNull("rawMinutes")) {
            val raw = m.optDouble("rawMinutes")
            if (!raw.isNaN() && raw > 0.0) return formatPeerSleepMinutes(raw)
        }
        return "--"
    }

    private fun formatPeerSleepMinutes(minutes: Double): String {
        // Truncates and clamps negatives to zero. Example: 452.7 minutes → 452 → "7时32分".
        val total = minutes.toInt().coerceAtLeast(0)
        return "${total / 60}时${total % 60}分"
    }

    /**
     * Unknown ids use the theme's secondary text color; stress and temperature share a color.
     */
    private fun peerMetricColor(id: String): Color = when (id) {
        "hrv" -> Color(0xFF4CAF83)
        "heartRate" -> Color(0xFFE05C5C)
        "stress" -> Color(0xFFFF8C42)
        "sleep" -> Color(0xFF7B61FF)
        "steps" -> Color(0xFF4A90D9)
        "temperature" -> Color(0xFFFF8C42)
        "bloodOxygen" -> Color(0xFF6BAED6)
        else -> zhijiTextSecondary
    }

    /**
     * Maps metric ids to icon keys; unknown ids get "circle".
     */
    private fun peerMetricIcon(id: String): String = when (id) {
        "hrv", "stress", "sleep", "steps" -> id
        "heartRate" -> "heart"
        "bloodOxygen" -> "blood"
        "temperature" -> "thermometer"
        else -> "circle"
    }

    /**
     * When `failed` is true, both lists are empty; when it is false, either list may still be
     * empty.
     */
    data class PeerBodyMindResult(
        val metrics: List<ZhijiMetric>,
        val organs: List<OrganRadarData>,
        val failed: Boolean,
    )

    /**
     * Holds one organ's entry for one date; `confidence` is null when the server omits it.
     */
    private data class PeerEntryOrgan(
        val syndromes: List<String>,
        val confidence: Float?,
    )
}
