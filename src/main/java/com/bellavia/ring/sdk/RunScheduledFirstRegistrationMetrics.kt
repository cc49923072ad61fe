/*
 * Runs the metrics queue, clearing firstRegistrationMetricsJob afterwards even on exception or
 * cancellation.
 */
package com.bellavia.ring.sdk

internal suspend fun RingSDK.runScheduledFirstRegistrationMetrics(userId: String) {
    try {
        runFirstRegistrationMetricsQueue(userId)
    } finally {
        firstRegistrationMetricsJob = null
    }
}
