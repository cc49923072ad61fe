/*
 * Runs the startup data sequence in a fixed order: it fetches the user creation time, syncs
 * caches, recovers history while publishing progress to RingState, then runs a full sync. Any
 * exception outside the cache step ends the sequence and clears the recovery flag.
 */
package com.bellavia.ring

import android.content.Context
import com.bellavia.ring.data.CacheSyncManager
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.network.AuthManager
import kotlinx.coroutines.delay

suspend fun runStartupSync(context: Context, tok: String) {
    try {
        val application = context.applicationContext as RingHealthApplication
        val repo = application.healthDataSyncRepository

        repo.fetchUserCreatedAtBeforeSync()

        // Cache sync failures must not block history recovery.
        try {
            CacheSyncManager.syncCachesWithBackend(tok)
        } catch (_: Exception) {
        }

        // The first lambda marks recovery active with progress 0f, and the second forwards
        // progress. getOrNull turns a failed result into null, which skips both follow-up checks
        // below.
        val recoveryResult = repo.recoverHistoryIfNeeded(
            {
                RingState.historyRecoveryActive.value = true
                RingState.historyRecoveryProgress.value = 0f
            },
            { progress ->
                RingState.historyRecoveryProgress.value = progress
            }
        ).getOrNull()

        if (recoveryResult != null && !recoveryResult.skipped) {
            RingState.lastDbWrite.value = System.currentTimeMillis()
        }

        // Only a recovery that actually ran and found no server history marks first-registration
        // metrics pending, and only when a user id exists.
        if (recoveryResult != null && !recoveryResult.skipped && !recoveryResult.hasServerHistory) {
            val currentUserId = AuthManager.getUserId(context)
            if (currentUserId != null) {
                FirstRegistrationMetricsStore.markPendingAfterEmptyServerHistory(context, currentUserId)
                application.ringSDK?.scheduleFirstRegistrationMetricsIfNeeded()
            }
        }

        // This keeps historyRecoveryActive true for 2000 ms before clearing it. The wait happens
        // only if the start callback set the flag.
        if (RingState.historyRecoveryActive.value == true) {
            delay(2000)
        }
        RingState.historyRecoveryActive.value = false

        // The full sync runs only after recovery has finished and the flag is cleared.
        repo.syncAll()
    } catch (e: Exception) {
        // Resetting here keeps a failure mid-recovery from leaving the flag stuck true.
        RingState.historyRecoveryActive.value = false
    }
}
