/*
 * Keeps the selected health syndrome index on a syndrome that has meridian advice. It does nothing
 * when either list is empty or when the current pick already has advice. Otherwise it moves the
 * index to the first syndrome that has advice, and leaves it unchanged if none does.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.bellavia.ring.data.SyndromeMeridianAdvice
import com.bellavia.ring.data.TcmMeridianSyndrome

internal fun selectFirstAdviceSyndromeJob(
    nonNormalSyndromes: List<String>,
    tcmMeridianAdvice: MutableState<List<SyndromeMeridianAdvice>>,
    selectedHealthSyndromeIdx: MutableIntState,
) {
    if (nonNormalSyndromes.isEmpty()) {
        return
    }
    if (tcmMeridianAdvice.value.isEmpty()) {
        return
    }
    // getOrNull allows an out-of-range index, for example 5 with three syndromes, which then falls
    // through to the search.
    val currentSelected = nonNormalSyndromes.getOrNull(selectedHealthSyndromeIdx.intValue)
    if (currentSelected != null && TcmMeridianSyndrome.findAdvice(tcmMeridianAdvice.value, currentSelected) != null) {
        return
    }
    val firstWithAdvice = nonNormalSyndromes.indexOfFirst {
        TcmMeridianSyndrome.findAdvice(tcmMeridianAdvice.value, it) != null
    }
    if (firstWithAdvice >= 0) {
        selectedHealthSyndromeIdx.intValue = firstWithAdvice
    }
}
