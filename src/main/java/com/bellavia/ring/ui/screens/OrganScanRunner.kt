/*
 * Runs a ring-based organ scan and spreads its result across Compose state holders supplied by the
 * screen. Each call checks for a connected SDK, streams progress while the SDK diagnoses, then
 * ranks the five organ results by confidence to build the displayed diagnoses, scores and TCM
 * pattern. A launched coroutine caches the analysis, saves a scan record, clears cached organ
 * statistics and, when a token exists, uploads and syncs. Analytics events mark the start,
 * completion and failure of each scan.
 */
package com.bellavia.ring.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.repository.saveOrganScanRecord
import com.bellavia.ring.sdk.RingSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Encapsulates the TCM organ-scan execution logic extracted from [TCMAnalysisScreen].
 * Calling [invoke] starts the scan; all state mutations are forwarded to the supplied fields.
 */
internal class OrganScanRunner(
    private val ringSDK: RingSDK?,
    private val organScanError: MutableState<String?>,
    private val isScanningOrgan: MutableState<Boolean>,
    private val organScanProgress: MutableState<Int>,
    private val scanJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val organAiDiagnoses: MutableState<Map<String, String>>,
    private val organAiScores: MutableState<Map<String, Float>>,
    private val hasApiData: MutableState<Boolean>,
    private val tcm: MutableState<TcmPattern>,
    private val lastScanTime: MutableState<Long>,
    private val context: Context,
    private val token: String?
) {
    /**
     * Suspends until the SDK diagnosis returns, so callers usually run it inside a job whose
     * handle lives in scanJob; the scanning flag and that handle are cleared before the result is
     * examined, on success and on failure alike.
     */
    suspend operator fun invoke() {
        val sdk = ringSDK
        if (sdk == null) {
            organScanError.value = "请先连接指环"
            return
        }
        isScanningOrgan.value = true
        organScanError.value = null
        organScanProgress.value = 0
        AnalyticsTracker.track("organ_scan_start", "TCMAnalysis", "指环AI脏腑扫描开始")
        // Each progress value from the SDK is written straight into organScanProgress, so the UI
        // can update while the scan runs.
        val result = sdk.performOrganDiagnosis { p -> organScanProgress.value = p }
        isScanningOrgan.value = false
        scanJob.value = null
        result.onSuccess { aiResult ->
            val od = aiResult.organ
            // 获取所有5个脏腑的诊断结果，按置信度排序
            val allOrgans = listOf(
                "心" to (od.xin.className to od.xin.confidence),
                "肝" to (od.gan.className to od.gan.confidence),
                "脾" to (od.pi.className to od.pi.confidence),
                "肺" to (od.fei.className to od.fei.confidence),
                "肾" to (od.shen.className to od.shen.confidence)
            ).sortedByDescending { it.second.second }

            // 筛选异常（非正常/平和）
            val anomalies = allOrgans.filter { !it.second.first.contains("正常") && !it.second.first.contains("平和") }
            // With no anomalies the primary diagnosis is an empty string rather than null, so the
            // pattern copy and the upload both receive a value.
            val primaryDx = anomalies.getOrNull(0)?.second?.first ?: ""
            // The next two anomalies by confidence become secondary symptoms; with four anomalies,
            // the second and third are used and the fourth is ignored.
            val symptoms = anomalies.drop(1).take(2).map { it.second.first }
            // 心 has no entry here, so if it ranks fourth or fifth, its diagnosis stays as the SDK
            // returned it.
            val normalOrgans = mapOf("肝" to "肝正常", "脾" to "脾正常", "肺" to "肺正常", "肾" to "肾正常")
            // 第4、5名不展示异常诊断
            val hiddenOrgans = allOrgans.drop(3).map { it.first }.toSet()
            // 构建诊断Map：第4、5名替换为"XX正常"
            val diagnosisMap = od.getDiagnosisMap().toMutableMap().apply {
                // Example: with confidences 心 0.9, 肝 0.8, 脾 0.7, 肺 0.5, 肾 0.3, the two lowest, 肺
                // and 肾, are shown as 肺正常 and 肾正常.
                hiddenOrgans.forEach { organ -> normalOrgans[organ]?.let { this[organ] = it } }
            }
            // Scores are computed from the adjusted map, so the hidden organs are scored against
            // their replaced labels.
            val scores = OrganRadarScore.buildScoresMapForDiagnosis(od, diagnosisMap)
            organAiDiagnoses.value = diagnosisMap
            organAiScores.value = scores
            hasApiData.value = true
            // copy keeps every other field of the current pattern and replaces only the primary
            // and secondary entries.
            tcm.value = tcm.value.copy(primary = primaryDx, secondaryList = symptoms)
            val scanTime = System.currentTimeMillis()
            lastScanTime.value = scanTime

            // Caching, persistence and upload run in a separate coroutine, so the completion event
            // below is tracked without waiting for them.
            scope.launch {
                LocalCache.put("tcm_last_scan_time", scanTime.toString())
                val analysisData = mapOf(
                    "mainIssues1" to primaryDx,
                    "mainIssues2" to symptoms.getOrNull(0),
                    "constitutionTendency" to symptoms.getOrNull(1),
                    "organDiagnosis" to diagnosisMap,
                    "organScores" to scores,
                    "source" to "ring_ai"
                )
                // The same map is stored as JSON and later posted; the symptom slots may hold null
                // when fewer anomalies exist.
                LocalCache.put("tcm_ring_analysis", Gson().toJson(analysisData))

                // 持久化脏腑指环检测记录
                try {
                    // A failed save is swallowed so the remaining cache clearing and upload still
                    // run.
                    val app = context.applicationContext as? RingHealthApplication
                    val repo = app?.healthDataSyncRepository
                    repo?.saveOrganScanRecord(
                        vitals = aiResult,
                        organDiagnoses = diagnosisMap,
                        organScores = scores,
                        primaryDiagnosis = primaryDx,
                        timestamp = scanTime
                    )
                } catch (e: Exception) {
                    // 忽略持久化失败，不影响主流程
                }

                // 清除统计缓存
                listOf("day", "week", "month").forEach { period ->
                    LocalCache.remove("zhiji_stats_v2_${period}_organs")
                    // Both the cached organ stats and their timestamp keys are removed for day,
                    // week and month.
                    LocalCache.remove("zhiji_stats_v2_${period}_ts")
                }

                // Without a token, the upload and the immediate sync are both skipped.
                token ?: return@launch
                try { BackendApiClient.post("/api/tcm/ring-analysis", analysisData, token) } catch (_: Exception) {}
                // 上传后立即触发同步
                try {
                    val app = context.applicationContext as? RingHealthApplication
                    val repo = app?.healthDataSyncRepository
                    repo?.syncAll()  // 立即同步一次
                } catch (_: Exception) {}
            }

            // 埋点：扫描完成，上报完整数据用于综合分析
            AnalyticsTracker.track("organ_scan_complete", "TCMAnalysis", "指环AI脏腑扫描完成", buildMap {
                put("primaryDx", primaryDx)
                put("diagnosisMap", diagnosisMap)
                put("scoresMap", scores)
                // The PPG window and its length are attached only when the SDK kept one from this
                // diagnosis.
                sdk.lastDiagnosisPpgWindow?.let { window ->
                    put("ppgWindow", window.toList())
                    put("ppgLength", window.size)
                }
            })
        }.onFailure { e ->
            organScanError.value = e.message ?: "扫描失败，请重试"
            // 埋点：扫描失败
            AnalyticsTracker.track("organ_scan_error", "TCMAnalysis", "指环AI脏腑扫描失败", mapOf("error" to (e.message ?: "unknown")))
        }
    }
}
