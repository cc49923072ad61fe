/*
 * Renders the confirm button of the reset dialog. On click it logs an analytics event, sets the
 * correction action status back to "default", then closes the dialog, all through caller-owned
 * state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.TcmPattern

@Composable
internal fun ResetCorrectionButton(
    tcm: MutableState<TcmPattern>,
    correctActionStatus: MutableState<String>,
    showResetConfirmDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            AnalyticsTracker.track(
                "click",
                "TCMAnalysis",
                "确认重置矫正状态",
                mapOf("currentPrimary" to tcm.value.primary),
            )
            correctActionStatus.value = "default"
            showResetConfirmDialog.value = false
        },
    ) {
        Text(
            text = "确认重置",
        )
    }
}
