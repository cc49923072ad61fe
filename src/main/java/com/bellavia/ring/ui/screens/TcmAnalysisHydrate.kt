/*
 * Loads TCM analysis data into a screen's Compose state holders, first from the local cache and
 * then from the backend. The caller passes in MutableState objects that this function writes to.
 * Cached pattern, diagnoses and scores are applied before the token is checked, so they appear
 * even without a token. With a token, four concurrent jobs fetch notifications, the analysis, the
 * daily organ trend and the cooldown status, and each job writes its own targets. The hydrating
 * flag is cleared either on the early return or once the jobs complete.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.OrganStatus
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.data.network.BackendApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

@Suppress("LongParameterList")
internal suspend fun hydrateTcmAnalysis(
    token: String?,
    hasApiData: MutableState<Boolean>,
    tcm: MutableState<TcmPattern>,
    organAiDiagnoses: MutableState<Map<String, String>>,
    organAiScores: MutableState<Map<String, Float>>,
    isTcmHydrating: MutableState<Boolean>,
    correctActionStatus: MutableState<String>,
    organs: MutableState<List<OrganStatus>>,
    serverMeridianSyndromes: MutableState<List<String>>,
    apiOrganTrend: MutableState<List<OrganRadarData>?>,
    lastScanTime: MutableState<Long>,
    lastCorrectionSubmitTime: MutableState<Long>,
) {

        // Show the locally cached ring analysis first, before any network results arrive
        AppState.parseTcmRingAnalysisCache()?.let { cached ->
            hasApiData.value = true
            // Each cached field is applied only when it is non-null, so a partial cache leaves the
            // other states unchanged.
            cached.pattern?.let { tcm.value = it }
            cached.organDiagnoses?.let { organAiDiagnoses.value = it }
            cached.organScores?.let { organAiScores.value = it }
        }

        // Read before the token check; a stored empty string counts as no cached analysis when
        // passed to fetchTcmAnalysisJob.
        val cachedAnalysis = LocalCache.get("tcm_ring_analysis")?.takeIf { it.isNotEmpty() }
        // With no token nothing is fetched, and the cached values from above stay as the final
        // state.
        if (token == null) {
            isTcmHydrating.value = false
            return
        }
        // All four requests run in parallel; hydration ends once every one has finished
        coroutineScope {
            // Exceptions are caught here, so a failed notification request cannot cancel the
            // sibling jobs in this coroutineScope.
            val notifDeferred = async {
                try {
                    val nr = BackendApiClient.get("/api/notifications", emptyMap(), token)
                    if (nr.code == 0 && nr.data != null) {
                        // The response data is re-serialised with Gson so that org.json can walk
                        // it as a JSONObject.
                        val json = JSONObject(Gson().toJson(nr.data))
                        val list = json.optJSONArray("list")
                        if (list != null) {
                            for (i in 0 until list.length()) {
                                if (list.getJSONObject(i).optString("type") == "tcm_updated") {
                                    correctActionStatus.value = "updated"
                                    // One "tcm_updated" entry is enough to set the status, so the
                                    // scan stops at the first match.
                                    break
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
            val analysisDeferred = async {
                fetchTcmAnalysisJob(token, cachedAnalysis, correctActionStatus, hasApiData, tcm, organs, organAiDiagnoses, organAiScores, serverMeridianSyndromes)
            }
            val organTrendDeferred = async {
                try {
                    val params = ZhijiDataEngine.tcmOrganTrendQueryParams(ZhijiPeriod.DAY)
                    val jr = BackendApiClient.get("/api/stats/tcm-organ-trend", params, token)
                    if (jr.code == 0 && jr.data != null) {
                        val obj = JSONObject(Gson().toJson(jr.data))
                        // The raw trend JSON is cached before parsing, so the cache is written
                        // even when parsing yields null.
                        LocalCache.put("zhiji_stats_v2_day_organs", obj.toString())
                        // The trend state is replaced only on a successful parse and otherwise
                        // keeps its previous value.
                        ZhijiDataEngine.parseTcmOrganTrend(obj, ZhijiPeriod.DAY)?.let { apiOrganTrend.value = it }
                    }
                } catch (_: Exception) {}
            }
            val cooldownDeferred = async {
                fetchCooldownStatusJob(token, lastScanTime, lastCorrectionSubmitTime, correctActionStatus)
            }
            notifDeferred.await()
            analysisDeferred.await()
            organTrendDeferred.await()
            cooldownDeferred.await()
        }

        // This line is reached only after the coroutineScope has returned, which happens once all
        // four jobs are done.
        isTcmHydrating.value = false

}
