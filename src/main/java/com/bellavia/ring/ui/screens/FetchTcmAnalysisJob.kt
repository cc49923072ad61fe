/*
 * Fetches the latest TCM analysis and writes it into shared Compose state. It filters "normal"
 * issue entries, marks server corrections, and may replace the primary pattern. It also rebuilds
 * organ diagnoses, scores and meridian picks, and then hands the raw JSON to AppState. Each
 * section changes state only when its own field holds usable data, so missing fields leave earlier
 * values alone.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.OrganStatus
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.data.network.BackendApiClient

import org.json.JSONObject

internal suspend fun fetchTcmAnalysisJob(
    token: String,
    cached: String?,
    correctActionStatus: MutableState<String>,
    hasApiData: MutableState<Boolean>,
    tcm: MutableState<TcmPattern>,
    organs: MutableState<List<OrganStatus>>,
    organAiDiagnoses: MutableState<Map<String, String>>,
    organAiScores: MutableState<Map<String, Float>>,
    serverMeridianSyndromes: MutableState<List<String>>,
) {
    try {
        val res = BackendApiClient.get("/api/tcm/analysis/latest", emptyMap(), token)
        if (res.code != 0 || res.data == null) {
            return
        }
        // The response data is turned back into JSON text with Gson so that org.json can read
        // fields by name.
        val d = Gson().toJson(res.data)
        val json = JSONObject(d)
        // Filter out entries containing "平和" / "正常"
        val isNormal = { mi: String -> mi.contains("正常") || mi.contains("平和") }
        // optString returns an empty string for a missing key, so absent, empty or "normal" values
        // all become null.
        val mi1 = json.optString("mainIssues1").let { if (it.isNotEmpty() && !isNormal(it)) it else null }
        val mi2 = json.optString("mainIssues2").let { if (it.isNotEmpty() && !isNormal(it)) it else null }
        val const = json.optString("constitutionTendency").let { if (it.isNotEmpty() && !isNormal(it)) it else null }
        val appSource = json.optString("appSource")
        val isRingAi = appSource == "ring_ai"
        // Server correction → only apply when source is NOT ring_ai
        if (mi1 != null && !isRingAi) {
            correctActionStatus.value = "updated"
            AnalyticsTracker.track("tcm_correction_received", "TCMAnalysis", "顾问矫正辨证已更新",
                mapOf("primary" to (mi1 ?: ""), "secondary" to (mi2 ?: ""), "constitutionTendency" to (const ?: "")))
        }
        // Apply server pattern when there is no local cache, the source is not ring_ai,
        // or a correction has been applied.
        if (mi1 != null && (cached == null || !isRingAi || correctActionStatus.value == "updated")) {
            hasApiData.value = true
            val sec = listOfNotNull(mi2, const) // Constitution as secondary, not primary
            val current = tcm.value
            // Only the primary and secondary lists change; the explanation and today's priority
            // are carried over.
            tcm.value = TcmPattern(mi1, sec, current.explanation, current.todayPriority)
        }
        // organDiagnosis
        val organDiagnosis = json.optJSONObject("organDiagnosis")
        if (organDiagnosis != null) {
            val newOrgans = mutableListOf<OrganStatus>()
            val diagnoses = mutableMapOf<String, String>()
            // Keys are iterated in JSONObject's order, and each key becomes an organ with an empty
            // third field.
            for (key in organDiagnosis.keys()) {
                val status = organDiagnosis.optString(key)
                newOrgans.add(OrganStatus(key, status, ""))
                diagnoses[key] = status
            }
            // An empty organDiagnosis object leaves the existing organs and diagnoses untouched.
            if (newOrgans.isNotEmpty()) {
                hasApiData.value = true
                organs.value = newOrgans
                organAiDiagnoses.value = diagnoses
            }
        }
        // organScores from the analysis response
        val organScoresJson = json.optJSONObject("organScores")
        if (organScoresJson != null) {
            val scores = mutableMapOf<String, Float>()
            for (key in organScoresJson.keys()) {
                // A non-numeric value gives NaN from optDouble, which is kept as NaN.
                scores[key] = organScoresJson.optDouble(key).toFloat()
            }
            // A map whose scores are all zero or less is ignored, so earlier scores remain.
            if (scores.isNotEmpty() && scores.values.any { it > 0f }) {
                organAiScores.value = scores
            }
        }
        // Server meridianPicks
        val meridianPicks = json.optJSONObject("meridianPicks")
        if (meridianPicks != null && meridianPicks.length() > 0) {
            hasApiData.value = true
            val picks = mutableListOf<String>()
            for (key in meridianPicks.keys()) { if (key.isNotEmpty()) picks.add(key) }
            val finalPicks = picks.toList()  // Immutable snapshot
            serverMeridianSyndromes.value = finalPicks
            // This fallback runs only when there is no usable main issue and no organDiagnosis
            // object at all. For example, picks ["A","B","C"] give primary "A" and secondary
            // ["B","C"].
            if (mi1 == null && organDiagnosis == null && finalPicks.isNotEmpty()) {
                val current = tcm.value
                tcm.value = current.copy(primary = finalPicks[0],
                    secondaryList = finalPicks.drop(1))
            }
        }
        // Process server picks through AppState
        AppState.handleBackendPicks(json)
    } catch (_: Exception) {}
}
