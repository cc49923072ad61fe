/*
 * Wraps the TCM pattern content in a rounded, flat card for a lazy list item. Every state holder
 * it receives is passed unchanged to TcmAnalysisScreenCardContent. That includes the correction
 * and reset dialog flags, the cooldown duration and message, and the last submit time, so the
 * content shares them with whatever owns these states.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.ui.theme.tcmCardBg

internal class TcmPatternCardItem(
    private val tcmState: MutableState<TcmPattern>,
    private val correctActionStatusState: MutableState<String>,
    private val correctionResubmitCooldownMs: Long,
    private val correctionCooldownMessageState: MutableState<String>,
    private val showCorrectionCooldownDialogState: MutableState<Boolean>,
    private val lastCorrectionSubmitTimeState: MutableState<Long>,
    private val showResetConfirmDialogState: MutableState<Boolean>,
    private val showCorrectionConfirmDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        // Zero elevation and a null border leave only the tcmCardBg colour and the 16 dp corners
        // to set the card apart.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = tcmCardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = null
        ) {
            // A new content object is built on each composition of the card body, and with makes
            // it the receiver so that Content is called on it inside the card.
            with(TcmAnalysisScreenCardContent(
                tcmState,
                correctActionStatusState,
                correctionResubmitCooldownMs,
                correctionCooldownMessageState,
                showCorrectionCooldownDialogState,
                lastCorrectionSubmitTimeState,
                showResetConfirmDialogState,
                showCorrectionConfirmDialogState
            )) { Content() }
        }
    }
}
