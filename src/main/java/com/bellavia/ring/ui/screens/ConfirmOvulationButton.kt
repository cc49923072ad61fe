/*
 * Confirm button for the ovulation dialog: a tap first hides the dialog by clearing
 * showOvulationDialog, then calls applyCorrection with the scope, loading flag, token, snackbar
 * text, reload counter, the "ovulation_confirm" kind, the selected date and true.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

// ─────────────────────────────────────────────────────────────────────────────
// 排卵确认弹窗
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ConfirmOvulationButton(
    selectedDate: LocalDate?,
    showOvulationDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    correctionLoading: MutableState<Boolean>,
    token: String?,
    snackbarMsg: MutableState<String>,
    needReload: MutableIntState,
) {
    // selectedDate is force-unwrapped, so it must be non-null whenever this button can be tapped.
    TextButton(
        onClick = {
            showOvulationDialog.value = false
            applyCorrection(scope, correctionLoading, token, snackbarMsg, needReload, "ovulation_confirm", selectedDate!!, true)
        },
        content = { Text("确认") },
    )
}
