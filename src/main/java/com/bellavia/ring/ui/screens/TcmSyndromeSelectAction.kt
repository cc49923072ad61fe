/*
 * Acts as a no-argument callback that writes its fixed index into the shared selected-syndrome
 * state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableIntState

internal class TcmSyndromeSelectAction(
    private val index: Int,
    private val selectedHealthSyndromeIdxState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        selectedHealthSyndromeIdxState.intValue = index
    }
}
