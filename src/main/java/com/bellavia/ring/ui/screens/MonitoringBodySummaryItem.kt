/*
 * Renders the body-summary card as a lazy-list item and keeps its data fresh from the backend. A
 * launched effect fetches the summary, writes loading, error and result into the shared
 * MutableState holders passed in by the caller, and the card reads those holders on recomposition.
 * Taps only set the shared detail flags to true.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.BodySummaryResponse
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.TcmShichen
import com.bellavia.ring.data.network.BackendApiClient
import com.google.gson.Gson

internal class MonitoringBodySummaryItem(
    private val shichen: TcmShichen?,
    private val token: String?,
    private val bodySummary: MutableState<BodySummaryResponse?>,
    private val bodySummaryLoading: MutableState<Boolean>,
    private val bodySummaryNetworkError: MutableState<Boolean>,
    private val showBodySummaryDetail: MutableState<Boolean>,
    private val showTcmClockDetail: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // 登录后从后端读取身体小结；写库后（含同步上传完成后）重读
        LaunchedEffect(token, RingState.lastDbWrite.value) {
            // Without a token nothing is fetched, and the loading flag and any earlier summary are
            // left as they were.
            if (token == null) return@LaunchedEffect
            bodySummaryLoading.value = true
            val resp = BackendApiClient.get("/api/health/body-summary", emptyMap(), token)
            // The error flag is set before the data check, so a successful call with null data
            // clears the error but keeps the old summary.
            bodySummaryNetworkError.value = !resp.isSuccess()
            resp.data?.takeIf { resp.isSuccess() }?.let {
                // The untyped response data is serialized and parsed back with Gson to get a typed
                // BodySummaryResponse, cached in AppState, then mirrored into the state holder.
                AppState.bodySummary = Gson().fromJson(Gson().toJson(it), BodySummaryResponse::class.java)
                bodySummary.value = AppState.bodySummary
            }
            bodySummaryLoading.value = false
        }
        // Reading the holders' values here makes this item recompose when the effect updates them.
        val bodySummary = this.bodySummary.value
        val bodySummaryLoading = this.bodySummaryLoading.value
        val bodySummaryNetworkError = this.bodySummaryNetworkError.value
        val onShowBodySummaryDetail = { showBodySummaryDetail.value = true }
        val onShowTcmClockDetail = { showTcmClockDetail.value = true }
        BodySummaryCard(
            bodySummary = bodySummary,
            shichen = shichen,
            token = token,
            bodySummaryLoading = bodySummaryLoading,
            bodySummaryNetworkError = bodySummaryNetworkError,
            onShowBodySummaryDetail = onShowBodySummaryDetail,
            onShowTcmClockDetail = onShowTcmClockDetail,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
        )
    }
}
