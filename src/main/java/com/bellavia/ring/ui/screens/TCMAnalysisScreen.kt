/*
 * Builds the TCM analysis screen. It seeds many MutableState holders from AppState and LocalCache,
 * and hands them with the token to hydrateTcmAnalysis. From the current states it derives the
 * non-normal syndrome list, which keys both the advice loading and the selection of the first
 * advice syndrome. The lazy-list items and dialog buttons get the same holders, so a write from a
 * card, button or dialog recomposes the whole screen. Each dialog is shown while its Boolean or
 * nullable state is set and closes when that state is cleared. While the questionnaire overlay is
 * open, it replaces the list and all dialogs.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.OrganStatus
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.TcmMeridianSyndrome
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.data.TcmVitalScanCooldown
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmTextSecondary
import kotlinx.coroutines.Job

/** 指环AI脏腑扫描、矫正申请的最小间隔（24 小时） */
private const val TCM_COOLDOWN_MS = 24 * 60 * 60 * 1000L

/**
 * token keys the hydration and advice effects, so a new token restarts both. The three navigation
 * callbacks are only passed on to child content. TCM_COOLDOWN_MS works out to 86_400_000 ms and is
 * shared by the scan header item and the correction card.
 */
@Composable
fun TCMAnalysisScreen(
    token: String?,
    onNavigateToEncyclopedia: () -> Unit,
    onNavigateToConsultation: () -> Unit,
    onNavigateToTabs: () -> Unit
) {
    // These remember calls take no keys, so AppState is read only when the screen enters
    // composition. Later AppState changes show up only if something writes these states again.
    val hasApiData = remember { mutableStateOf(AppState.tcmHasApiData) }
    // With no cached pattern, an empty placeholder pattern is used, so the card's explanation and
    // priority blocks stay hidden.
    val tcm = remember { mutableStateOf(AppState.tcmPattern ?: TcmPattern("", emptyList(), "", "")) }
    val organAiDiagnoses = remember { mutableStateOf(AppState.tcmOrganAiDiagnoses ?: emptyMap()) }
    val organAiScores = remember { mutableStateOf(AppState.tcmOrganAiScores ?: emptyMap()) }
    // This starts true, and among the calls here only hydrateTcmAnalysis receives it, so the
    // placeholder text says loading until that call clears it.
    val isTcmHydrating = remember { mutableStateOf(true) }
    // Missing cache entries become "default". The card treats "submitted", "draft_saved" and
    // "updated" as special and handles any other value like "default".
    val correctActionStatus = remember { mutableStateOf(LocalCache.get("tcm_correct_action_status") ?: "default") }
    val organs = remember { mutableStateOf<List<OrganStatus>>(emptyList()) }
    val serverMeridianSyndromes = remember { mutableStateOf<List<String>>(emptyList()) }
    val apiOrganTrend = remember { mutableStateOf<List<OrganRadarData>?>(null) }
    // Missing or non-numeric cache text parses to 0L. For the correction timestamp below, the card
    // reads 0 as never submitted, which skips the cooldown wait.
    val lastScanTime = remember { mutableStateOf(LocalCache.get(TcmVitalScanCooldown.TCM_ORGAN_LAST_SCAN)?.toLongOrNull() ?: 0L) }
    val lastCorrectionSubmitTime = remember { mutableStateOf(LocalCache.get("tcm_correction_last_submit")?.toLongOrNull() ?: 0L) }

    // This is the index of the selected advice syndrome. selectFirstAdviceSyndromeJob resets it
    // when the syndromes or the meridian advice change.
    val selectedHealthSyndromeIdx = remember { mutableIntStateOf(0) }
    val isMeridianAdviceLoading = remember { mutableStateOf(false) }
    val isHealthAdviceLoading = remember { mutableStateOf(false) }
    val hadSyndromesBefore = remember { mutableStateOf(false) }
    val tcmMeridianAdvice = remember { mutableStateOf(AppState.tcmMeridianAdvice) }
    val tcmHealthAdviceMap = remember { mutableStateOf(AppState.tcmHealthAdviceMap) }
    val syndromeExplainText = remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // as? yields null when the application context is not a RingHealthApplication, so ringSDK may
    // be null when it reaches the scan confirm button.
    val ringSDK = (context.applicationContext as? RingHealthApplication)?.ringSDK
    val isScanningOrgan = remember { mutableStateOf(false) }
    val organScanProgress = remember { mutableStateOf(0) }
    val organScanError = remember { mutableStateOf<String?>(null) }
    // This holds the running scan's Job so the scanning dialog's cancel action can stop it.
    val scanJob = remember { mutableStateOf<Job?>(null) }
    val cooldownMessage = remember { mutableStateOf("") }
    val showCooldownDialog = remember { mutableStateOf(false) }
    val showRingNotConnectedDialog = remember { mutableStateOf(false) }
    val showScanConfirmDialog = remember { mutableStateOf(false) }
    val correctionCooldownMessage = remember { mutableStateOf("") }
    val showCorrectionCooldownDialog = remember { mutableStateOf(false) }
    val showResetConfirmDialog = remember { mutableStateOf(false) }
    val showCorrectionConfirmDialog = remember { mutableStateOf(false) }
    val showQuestionnaireOverlay = remember { mutableStateOf(false) }

    // The states are passed as holders, not values, so the helper can write its results straight
    // into them.
    LaunchedEffect(token) {
        hydrateTcmAnalysis(
            token, hasApiData, tcm, organAiDiagnoses, organAiScores, isTcmHydrating, correctActionStatus,
            organs, serverMeridianSyndromes, apiOrganTrend, lastScanTime, lastCorrectionSubmitTime
        )
    }
    // This is keyed on the status value, so it runs on first composition with the loaded status
    // and again after every change, such as skip, submit or reset.
    LaunchedEffect(correctActionStatus.value) { saveCorrectActionStatusJob(correctActionStatus) }

    // This is rebuilt on every recomposition. Reading the six .value properties here makes the
    // screen recompose whenever any of them changes.
    val nonNormalSyndromes = TcmMeridianSyndrome.buildNonNormalSyndromes(
        tcm.value, organAiDiagnoses.value, organAiScores.value, correctActionStatus.value, hasApiData.value,
        serverMeridianSyndromes.value
    )
    // The key is compared with equals, and Lists compare by content. So a rebuilt list with the
    // same syndromes in the same order does not restart the advice load.
    LaunchedEffect(nonNormalSyndromes, hasApiData.value, token) {
        loadTcmAdvice(
            token, nonNormalSyndromes, hasApiData, isMeridianAdviceLoading, isHealthAdviceLoading,
            hadSyndromesBefore, tcmMeridianAdvice, tcmHealthAdviceMap
        )
    }
    // This reruns when the syndrome list or the loaded meridian advice changes, so the selected
    // index always points into the current data.
    LaunchedEffect(nonNormalSyndromes, tcmMeridianAdvice.value) {
        selectFirstAdviceSyndromeJob(nonNormalSyndromes, tcmMeridianAdvice, selectedHealthSyndromeIdx)
    }

    // extra joins the primary pattern and the secondary patterns with "、" and drops empty names.
    // Primary "A" with secondaries ["B", ""] gives "A、B". An empty pattern gives "".
    if (showQuestionnaireOverlay.value) {
        TCMQuestionnaireScreen(
            token = token,
            source = "TCMAnalysis",
            extra = (listOf(tcm.value.primary) + tcm.value.secondaryList).filter { it.isNotEmpty() }.joinToString("、"),
            onOpenAppTab = onNavigateToTabs,
            onNavigate = { showQuestionnaireOverlay.value = false },
            onSkip = {
                correctActionStatus.value = "draft_saved"
                showQuestionnaireOverlay.value = false
            },
            onSubmitted = {
                correctActionStatus.value = "submitted"
                lastCorrectionSubmitTime.value = LocalCache.get("tcm_correction_last_submit")?.toLongOrNull() ?: 0L
                showQuestionnaireOverlay.value = false
            }
        )
        // Returning early skips the list and every dialog. Their flags keep their values, so an
        // open dialog shows again once the overlay closes. onSubmitted re-reads the timestamp from
        // the cache instead of using the current time, which keeps the card's cooldown in step
        // with what was stored, and falls back to 0 when the entry is missing.
        return
    }

    // The items run in this order: the scan header, an optional placeholder, the pattern card, the
    // main advice section, then the organ cards.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item {
            // Each helper object is built anew on every recomposition and then invoked with the
            // item scope. Any state it changes, such as the scan or cooldown flags, opens dialogs
            // defined further down this function.
            TCMAnalysisItemContent(
                TCM_COOLDOWN_MS, RingState.connectionStatus, isScanningOrgan, lastScanTime, correctActionStatus,
                cooldownMessage, showCooldownDialog, showRingNotConnectedDialog, showScanConfirmDialog
            )(this)
        }
        // The placeholder appears only without API data. Its text switches from the loading
        // message to the empty-result hint once isTcmHydrating becomes false.
        if (!hasApiData.value) {
            item {
                Text(
                    if (isTcmHydrating.value) "正在加载分析结果…" else "暂无分析结果，可进行指环AI脏腑扫描或填写身体感受问卷",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = tcmTextSecondary,
                    fontSize = 13.sp
                )
            }
        }
        item {
            // The card writes the correction cooldown, reset and confirm flags read by the dialogs
            // below. It also receives lastCorrectionSubmitTime, which the overlay's onSubmitted
            // refreshes.
            TcmPatternCardItem(
                tcm, correctActionStatus, TCM_COOLDOWN_MS, correctionCooldownMessage, showCorrectionCooldownDialog,
                lastCorrectionSubmitTime, showResetConfirmDialog, showCorrectionConfirmDialog
            )(this)
        }
        item {
            // AppState.tcmMeridianPicks is read directly rather than through a remembered state,
            // so a change to it is seen only when this item recomposes for another reason.
            TcmAnalysisMainItem(
                nonNormalSyndromes, selectedHealthSyndromeIdx, isHealthAdviceLoading, tcmHealthAdviceMap, tcmMeridianAdvice,
                isMeridianAdviceLoading, AppState.tcmMeridianPicks, onNavigateToEncyclopedia, onNavigateToConsultation
            )(this)
        }
        item {
            // The organ cards set syndromeExplainText to open the explanation dialog at the bottom
            // of this function.
            OrganSystemCardsItem(
                apiOrganTrend, correctActionStatus, tcm, syndromeExplainText, nonNormalSyndromes, organAiDiagnoses
            )(this)
        }
    }

    // The confirm button gets the scope, the SDK and every state a scan updates, so the scan
    // results land in the same holders the list reads.
    if (showScanConfirmDialog.value) AlertDialog(
        onDismissRequest = { showScanConfirmDialog.value = false },
        confirmButton = {
            ScanConfirmButtonContent(
                scope, showScanConfirmDialog, ringSDK, organScanError, isScanningOrgan, organScanProgress, scanJob,
                organAiDiagnoses, organAiScores, hasApiData, tcm, lastScanTime, context, token
            )()
        },
        dismissButton = { TextButton(onClick = { showScanConfirmDialog.value = false }, content = TcmCancelButtonLabel.content) },
        title = OrganScanDialogTitle.content,
        text = { Text("扫描约需 1 分钟，请保持佩戴指环、手部静止。") }
    )
    // onDismissRequest does nothing, so back presses and taps outside the dialog cannot close it.
    // Only the cancel action or a change to isScanningOrgan ends it.
    if (isScanningOrgan.value) {
        // The scale runs from 1 to 1.12 over 700 ms and then back, repeating. The transition
        // exists only while this branch is composed.
        val pulse = rememberInfiniteTransition(label = "organScan")
            .animateFloat(1f, 1.12f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "organScanPulse")
        Dialog(onDismissRequest = {}) {
            OrganScanDialogSurface(organScanProgress.value, {
                // The order matters: cancel the job, drop its reference, then hide the dialog.
                // organScanProgress keeps its last value after a cancel.
                scanJob.value?.cancel()
                scanJob.value = null
                isScanningOrgan.value = false
            }, pulse)()
        }
    }
    // Any non-null error opens this dialog. Both the dismiss action and the button set it back to
    // null.
    organScanError.value?.let { error ->
        AlertDialog(
            onDismissRequest = { organScanError.value = null },
            confirmButton = { TextButton(onClick = { organScanError.value = null }) { UnderstoodButtonText() } },
            title = OrganScanDialogTitle.content,
            text = { Text(error) }
        )
    }
    // The header item fills cooldownMessage before it sets the flag that opens this dialog.
    if (showCooldownDialog.value) AlertDialog(
        onDismissRequest = { showCooldownDialog.value = false },
        confirmButton = { DismissCooldownButton(showCooldownDialog) },
        title = OrganScanDialogTitle.content,
        text = { CooldownMessageText(cooldownMessage) }
    )
    if (showRingNotConnectedDialog.value) AlertDialog(
        onDismissRequest = { showRingNotConnectedDialog.value = false },
        confirmButton = { TextButton(onClick = { showRingNotConnectedDialog.value = false }, content = RingNotConnectedUnderstoodLabel.content) },
        title = OrganScanDialogTitle.content,
        text = { Text("请先在「我的」中连接指环，再进行AI脏腑扫描。") }
    )
    // Unlike the scan dialogs, this one has no title. The card uses it both for the "submitted"
    // notice and for the remaining-time message.
    if (showCorrectionCooldownDialog.value) AlertDialog(
        onDismissRequest = { showCorrectionCooldownDialog.value = false },
        confirmButton = { DismissCorrectionCooldownButton(showCorrectionCooldownDialog) },
        text = { CorrectionCooldownMessageText(correctionCooldownMessage) }
    )
    // The reset button gets the pattern and status holders so it can write them and close this
    // dialog itself.
    if (showResetConfirmDialog.value) AlertDialog(
        onDismissRequest = { showResetConfirmDialog.value = false },
        confirmButton = { ResetCorrectionButton(tcm, correctActionStatus, showResetConfirmDialog) },
        dismissButton = { TextButton(onClick = { showResetConfirmDialog.value = false }, content = TcmCancelButtonLabel.content) },
        title = ResetCorrectionDialogTitle.content,
        text = ResetCorrectionDialogText.content
    )
    // Confirming opens the questionnaire overlay through showQuestionnaireOverlay. The overlay
    // then takes over the screen through the early return above.
    if (showCorrectionConfirmDialog.value) AlertDialog(
        onDismissRequest = { showCorrectionConfirmDialog.value = false },
        confirmButton = { CorrectionConfirmButtonContent(tcm, showCorrectionConfirmDialog, showQuestionnaireOverlay)() },
        dismissButton = { CancelCorrectionButtonContent(showCorrectionConfirmDialog)() },
        text = { Text("填写身体感受问卷并提交给健康顾问，顾问将结合问卷更新您的分析结果。") }
    )
    // This dialog stays open while the text is non-null. Both of its buttons clear the text.
    if (syndromeExplainText.value != null) AlertDialog(
        onDismissRequest = { syndromeExplainText.value = null },
        confirmButton = { TextButton(onClick = { syndromeExplainText.value = null }, content = SyndromeExplainUnderstoodLabel.content) },
        dismissButton = { ClearSyndromeExplainButton(syndromeExplainText) },
        title = SyndromeExplainDialogTitle.content,
        text = { SyndromeExplainTextContent(syndromeExplainText) }
    )
}
