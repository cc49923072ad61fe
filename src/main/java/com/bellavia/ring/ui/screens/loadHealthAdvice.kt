/*
 * Raises a loading flag, fetches health advice through AppState and copies AppState's health
 * advice map into Compose state; the finally block lowers the flag even when the fetch throws or
 * is cancelled.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AppState

internal suspend fun loadHealthAdvice(
    token: String,
    nonNormalSyndromes: List<String>,
    isHealthAdviceLoadingState: MutableState<Boolean>,
    tcmHealthAdviceMapState: MutableState<Map<String, List<Triple<String, String, String>>>>,
) {
    isHealthAdviceLoadingState.value = true
    try {
        // 与经络建议并行拉取健康建议
        AppState.fetchHealthAdvice(token, nonNormalSyndromes)
        tcmHealthAdviceMapState.value = AppState.tcmHealthAdviceMap
    } finally {
        isHealthAdviceLoadingState.value = false
    }
}
