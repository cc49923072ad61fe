/*
 * Posts one cycle correction for a date and reports the result in snackbarMsg. correctionLoading
 * is the shared busy flag, and on success with reload true, needReload is bumped so observers can
 * reload the calendar.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 提交一条周期修正（period_start / period_end / ovulation_confirm），结果写入 snackbarMsg；
 * reload 为 true 时成功后让日历重新加载。
 */
internal fun applyCorrection(
    scope: CoroutineScope,
    correctionLoading: MutableState<Boolean>,
    token: String?,
    snackbarMsg: MutableState<String>,
    needReload: MutableIntState,
    correctionType: String,
    date: LocalDate,
    reload: Boolean,
) {
    // Returns silently with no token or while a correction is in flight, so a double tap sends one
    // request.
    if (token.isNullOrBlank() || correctionLoading.value) return
    AnalyticsTracker.track("click", "Calendar", "周期修正", mapOf("type" to correctionType, "date" to date.toString()))
    scope.launch {
        correctionLoading.value = true
        // Any thrown exception becomes null and falls into the failure branch with the generic
        // message.
        val resp = runCatching {
            BackendApiClient.post("/api/cycle/corrections", mapOf("correctionDate" to date.toString(), "correctionType" to correctionType), token)
        }.getOrNull()
        correctionLoading.value = false
        if (resp?.isSuccess() == true) {
            snackbarMsg.value = "已记录"
            if (reload) needReload.intValue++
        } else {
            // An empty server message is turned into null so the fallback text is used instead.
            snackbarMsg.value = resp?.message?.ifEmpty { null } ?: "提交失败，请重试"
        }
    }
}
