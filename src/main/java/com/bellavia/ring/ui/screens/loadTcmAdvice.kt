/*
 * Decides whether TCM advice should load, then fetches meridian and health advice at the same time
 * in two child coroutines. The coroutineScope call suspends until both children finish, and only
 * then is the meridian loading flag cleared. hadSyndromesBeforeState persists between calls, so
 * every qualifying call after the first forces a meridian recompute.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.SyndromeMeridianAdvice
import com.bellavia.ring.data.TcmMeridianSyndrome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadTcmAdvice(
    token: String?,
    nonNormalSyndromes: List<String>,
    hasApiDataState: MutableState<Boolean>,
    isMeridianAdviceLoadingState: MutableState<Boolean>,
    isHealthAdviceLoadingState: MutableState<Boolean>,
    hadSyndromesBeforeState: MutableState<Boolean>,
    tcmMeridianAdviceState: MutableState<List<SyndromeMeridianAdvice>>,
    tcmHealthAdviceMapState: MutableState<Map<String, List<Triple<String, String, String>>>>,
) {
    // 只有当有 API 数据时才触发建议生成
    if (token == null || !hasApiDataState.value || nonNormalSyndromes.isEmpty()) {
        // 没有数据或 token 时结束加载状态
        if (!hasApiDataState.value || token == null) {
            // Only a missing token or missing API data clears the flags; an empty syndrome list
            // with both present returns with the flags unchanged.
            isMeridianAdviceLoadingState.value = false
            isHealthAdviceLoadingState.value = false
        }
        return
    }

    // 仅在知道 token 的前提下继续
    val tok = token
    // The first qualifying call reads false and does not force; it then sets the flag, so later
    // calls pass force = true.
    val forceRecompute =
        hadSyndromesBeforeState.value
    hadSyndromesBeforeState.value = true

    // The loading flag is raised only when the cached advice has a different request key and the
    // cached list is empty; any cached advice means it stays false.
    isMeridianAdviceLoadingState.value =
        AppState.tcmMeridianAdviceSyndromes !=
            TcmMeridianSyndrome.meridianRequestKey(nonNormalSyndromes) &&
            AppState.tcmMeridianAdvice.isEmpty()
    try {
        coroutineScope {
            launchAdviceJobs(
                token = tok,
                nonNormalSyndromes = nonNormalSyndromes,
                force = forceRecompute,
                tcmMeridianAdviceState = tcmMeridianAdviceState,
                isHealthAdviceLoadingState = isHealthAdviceLoadingState,
                tcmHealthAdviceMapState = tcmHealthAdviceMapState,
            )
        }
    } finally {
        isMeridianAdviceLoadingState.value = false
    }
}

/**
 * Returns the health advice job, which the caller ignores and waits for through coroutineScope
 * instead.
 */
private fun CoroutineScope.launchAdviceJobs(
    token: String,
    nonNormalSyndromes: List<String>,
    force: Boolean,
    tcmMeridianAdviceState: MutableState<List<SyndromeMeridianAdvice>>,
    isHealthAdviceLoadingState: MutableState<Boolean>,
    tcmHealthAdviceMapState: MutableState<Map<String, List<Triple<String, String, String>>>>,
): Job {
    launch {
        fetchAndPostMeridianAdvice(
            token = token,
            nonNormalSyndromes = nonNormalSyndromes,
            force = force,
            tcmMeridianAdviceState = tcmMeridianAdviceState,
        )
    }

    return launch {
        loadHealthAdvice(
            token = token,
            nonNormalSyndromes = nonNormalSyndromes,
            isHealthAdviceLoadingState = isHealthAdviceLoadingState,
            tcmHealthAdviceMapState = tcmHealthAdviceMapState,
        )
    }
}
