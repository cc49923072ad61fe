/*
 * Suspends until the given deferred diagnosis result is completed, then returns that Result
 * unchanged.
 */
package com.bellavia.ring.sdk

import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFinalResult(deferred: CompletableDeferred<Result<OrganDiagnosisWithVitals>>): Result<OrganDiagnosisWithVitals> {
    return deferred.await()
}
