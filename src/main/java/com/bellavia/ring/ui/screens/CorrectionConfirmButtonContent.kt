/*
 * Renders the correction dialog's confirm button, which moves the screen from the dialog to the
 * questionnaire overlay. A click logs an event that carries the current pattern's primary value,
 * then flips the two shared flags.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.TcmPattern

internal class CorrectionConfirmButtonContent(
    private val tcm: MutableState<TcmPattern>,
    private val showCorrectionConfirmDialog: MutableState<Boolean>,
    private val showQuestionnaireOverlay: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // tcm.value is read inside the click handler, so the event records the pattern at click
        // time, not at composition. After the click the dialog is hidden and the overlay is shown.
        TextButton(
            onClick = {
                AnalyticsTracker.track(
                    "click",
                    "TCMAnalysis",
                    "确认矫正（进入问卷）",
                    mapOf("currentPrimary" to tcm.value.primary)
                )
                showCorrectionConfirmDialog.value = false
                showQuestionnaireOverlay.value = true
            },
            content = TcmContinueButtonLabel.content,
        )
    }
}
