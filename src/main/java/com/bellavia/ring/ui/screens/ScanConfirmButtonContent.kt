package com.bellavia.ring.ui.screens

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.sdk.RingSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Confirm action of the scan dialog. It hands the screen's state holders to OrganScanRunner, and
 * passes the nullable ringSDK and token on unchecked.
 */
internal class ScanConfirmButtonContent(
    private val scope: CoroutineScope,
    private val showScanConfirmDialog: MutableState<Boolean>,
    private val ringSDK: RingSDK?,
    private val organScanError: MutableState<String?>,
    private val isScanningOrgan: MutableState<Boolean>,
    private val organScanProgress: MutableState<Int>,
    private val scanJob: MutableState<Job?>,
    private val organAiDiagnoses: MutableState<Map<String, String>>,
    private val organAiScores: MutableState<Map<String, Float>>,
    private val hasApiData: MutableState<Boolean>,
    private val tcm: MutableState<TcmPattern>,
    private val lastScanTime: MutableState<Long>,
    private val context: Context,
    private val token: String?,
) {

    @Composable
    operator fun invoke() {
        // The dialog closes before the scan starts. The returned Job is stored in scanJob, which
        // OrganScanRunner also receives along with scope.
        TextButton(
            onClick = {
                showScanConfirmDialog.value = false
                scanJob.value = scope.launch(
                    block = { OrganScanRunner(
                        ringSDK,
                        organScanError,
                        isScanningOrgan,
                        organScanProgress,
                        scanJob,
                        scope,
                        organAiDiagnoses,
                        organAiScores,
                        hasApiData,
                        tcm,
                        lastScanTime,
                        context,
                        token,
                    )() }
                )
            },
            content = TcmContinueButtonLabel.content,
        )
    }
}
