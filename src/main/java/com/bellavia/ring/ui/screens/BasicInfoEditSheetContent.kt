/*
 * Draws a scrollable sheet form that edits birth year, last period date, period length and cycle
 * length, then saves them to the backend. The caller owns every value as a Compose MutableState;
 * the form hands the holders to the editor widgets, and the Save button passes the same holders to
 * saveProfile. saveProfile logs an analytics event, then calls BellaviaApi.saveProfile on the
 * supplied scope while savingState is true, which disables the button and drives
 * SaveButtonContent. onSaved receives the new UserProfile only when that call does not throw.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: each editable value lives in a caller-owned MutableState, so edits
 * survive recomposition and the caller can observe them and savingState. profile is read only as
 * the birth-year source in periodOnly mode, and token is only forwarded to the API call.
 */
internal class BasicInfoEditSheetContent(
    private val periodOnly: Boolean,
    private val onDismiss: () -> Unit,
    private val birthYearState: androidx.compose.runtime.MutableState<Int>,
    private val today: LocalDate,
    private val lastPeriodState: androidx.compose.runtime.MutableState<LocalDate>,
    private val periodLengthState: androidx.compose.runtime.MutableState<Int>,
    private val cycleLengthState: androidx.compose.runtime.MutableState<Int>,
    private val savingState: androidx.compose.runtime.MutableState<Boolean>,
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val token: String?,
    private val onSaved: (UserProfile) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {

                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (periodOnly) "生理期编辑" else "基础信息",
                            color = tcmTextPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "关闭",
                            modifier = Modifier
                                .size(20.dp)
                                .clickable(onClick = onDismiss),
                            tint = tcmTextSecondary,
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // In periodOnly mode the birth-year question and its divider are skipped,
                    // matching saveProfile, which ignores birthYearState in that mode.
                    if (!periodOnly) {
                        ProfileQuestion(label = "出生年份") {
                            BirthYearStepper(birthYearState)()
                        }
                        // A 1 dp full-width divider in the background colour, with 14 dp of space
                        // above and below it from the vertical padding.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 14.dp)
                                .height(1.dp)
                                .background(tcmBackground),
                        )
                    }
                    ProfileQuestion(label = "最近一次月经日期") {
                        LastPeriodPicker(today, lastPeriodState)()
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 14.dp)
                            .height(1.dp)
                            .background(tcmBackground),
                    )
                    ProfileQuestion(label = "经期持续天数") {
                        PeriodLengthStepper(periodLengthState)()
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 14.dp)
                            .height(1.dp)
                            .background(tcmBackground),
                    )
                    ProfileQuestion(label = "月经周期（两次月经间隔）") {
                        CycleLengthStepper(cycleLengthState)()
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // enabled follows savingState, so the button is disabled while a request is in
                    // flight; saveProfile also checks the same flag before doing anything.
                    Button(
                        onClick = {
                            saveProfile(
                                periodOnly = periodOnly,
                                profile = profile,
                                scope = scope,
                                isSaving = savingState,
                                birthYear = birthYearState,
                                lastPeriodDate = lastPeriodState,
                                periodLength = periodLengthState,
                                cycleLength = cycleLengthState,
                                token = token,
                                onSaved = onSaved,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !savingState.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary),
                    ) {
                        SaveButtonContent(savingState)
                    }
                }

    }

    /**
     * Reads the edited values from the state holders, records an analytics event and launches the
     * save request, returning at once without waiting for the network.
     */
    private fun saveProfile(
        periodOnly: Boolean,
        profile: UserProfile,
        scope: CoroutineScope,
        isSaving: androidx.compose.runtime.MutableState<Boolean>,
        birthYear: androidx.compose.runtime.MutableState<Int>,
        lastPeriodDate: androidx.compose.runtime.MutableState<LocalDate>,
        periodLength: androidx.compose.runtime.MutableState<Int>,
        cycleLength: androidx.compose.runtime.MutableState<Int>,
        token: String?,
        onSaved: (UserProfile) -> Unit,
    ) {
        // Returns early when a save is already marked in progress; note that isSaving only becomes
        // true once the launched coroutine starts running.
        if (isSaving.value) return

        // Example: with periodOnly true, profile.birthYear 1990 and the stepper at 1995, 1990 is
        // sent and stored; with periodOnly false, 1995 is.
        val targetBirthYear = if (periodOnly) profile.birthYear else birthYear.value
        // Built from the values at tap time and handed to onSaved after success, while the request
        // below reads the same holders again when the coroutine runs.
        val nextProfile =
            UserProfile(
                birthYear = targetBirthYear,
                lastPeriodDate = lastPeriodDate.value,
                periodLength = periodLength.value,
                cycleLength = cycleLength.value,
            )

        // Logged before the request starts, so the event is recorded whether or not the save later
        // succeeds; lastPeriod is sent as the LocalDate's ISO date string.
        AnalyticsTracker.track(
            eventType = "basic_info_save",
            screen = "BasicInfoEdit",
            action = if (periodOnly) "保存生理期编辑" else "保存基本信息设置",
            eventData = mapOf(
                "birthYear" to targetBirthYear,
                "periodLength" to periodLength.value,
                "cycleLength" to cycleLength.value,
                "lastPeriod" to lastPeriodDate.value.toString(),
                "periodOnly" to periodOnly,
            ),
        )

        scope.launch {
            // Set inside the coroutine, so the flag turns true when the coroutine starts on the
            // scope's dispatcher rather than at the moment of the tap.
            isSaving.value = true
            val ok =
                runCatching {
                    BellaviaApi.saveProfile(
                        accessToken = token.orEmpty(),
                        birthYear = targetBirthYear,
                        lastPeriodDate = lastPeriodDate.value,
                        periodLength = periodLength.value,
                        cycleLength = cycleLength.value,
                        pregnantPossible = false,
                    )
                }.isSuccess
            // Cleared on both success and failure, re-enabling the Save button either way; on
            // failure onSaved is not called and the edited values stay in their holders.
            isSaving.value = false
            if (ok) {
                onSaved(nextProfile)
            }
        }
    }

}
