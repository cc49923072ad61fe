package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import com.bellavia.ring.ml.OrganScoreResult
import com.bellavia.ring.ml.TFLiteInference
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs inference on the qualified PPG window and completes [resultDeferred]
 * with the organ scores combined with the last vitals via [withVitals].
 * The inference engine is always closed afterwards.
 */
internal fun RingSDK.performOrganDiagnosisOnSuccess(
    inference: TFLiteInference,
    qualifiedWindow: FloatArray,
    resultDeferred: CompletableDeferred<Result<OrganDiagnosisWithVitals>>,
    withVitals: (OrganScoreResult) -> OrganDiagnosisWithVitals
) {
    try {
        val result = inference.inference(qualifiedWindow)
        Log.d("RingSDK", "performOrganDiagnosis: onSuccess推理成功 耗时=${result.inferenceTimeMs}ms")
        // Stored only after inference succeeds; on failure the previous window stays.
        lastDiagnosisPpgWindow = qualifiedWindow
        resultDeferred.complete(
            Result.success(
                withVitals(result.organScores)
            )
        )
    } catch (e: Exception) {
        Log.e("RingSDK", "performOrganDiagnosis: onSuccess推理失败 ${e.message}")
        // The deferred is completed on failure too, so a waiter never hangs.
        resultDeferred.complete(Result.failure(Exception("推理失败: ${e.message}")))
    } finally {
        // Runs on both paths, so the engine cannot be reused after this call.
        inference.close()
    }
}
