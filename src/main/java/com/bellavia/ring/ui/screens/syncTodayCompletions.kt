package com.bellavia.ring.ui.screens

/**
 * Restore only when memory is empty, so completions marked this session are never overwritten by
 * the cache.
 */
internal suspend fun syncTodayCompletions(
    today: java.time.LocalDate,
    token: String?,
    completedTaskIds: androidx.compose.runtime.MutableState<Set<String>>
) {
    // 1. Parse today's completions from local storage
    val cachedCompletions = parseTodayCompletedIds(today)
    // 2. If in-memory completedTaskIds is empty but local storage has data, restore it
    if (completedTaskIds.value.isEmpty() && cachedCompletions.isNotEmpty()) {
        completedTaskIds.value = cachedCompletions
        saveTodayCompletedIds(today, cachedCompletions)
    }

    // 3. If logged in, sync with server
    if (token.isNullOrBlank()) return

    // 4. Reconcile local & server completions
    val localCompletions = completedTaskIds.value
    // Reconciles whichever set is in memory now, including one just restored from storage.
    val merged = reconcileTodayCompletions(today, localCompletions, token)
    // Update both in-memory state and local storage
    completedTaskIds.value = merged
    saveTodayCompletedIds(today, merged)
}
