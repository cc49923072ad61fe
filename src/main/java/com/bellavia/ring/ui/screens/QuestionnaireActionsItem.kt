/*
 * Draws the save and submit buttons that end a traditional-Chinese-medicine questionnaire list.
 * Every answer and UI flag is a MutableState owned by the caller, so this code reads the answers,
 * sets flags and hands the same state objects to saveQuestionnaire or
 * submitQuestionnaireCorrection, which run as coroutines on the caller's scope. Both buttons are
 * disabled while either isSaving or isSubmitting is true, so once one request starts, neither
 * button can be pressed until those flags are cleared. Submitting is also blocked by a cooldown
 * measured from lastSubmitTime.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.ui.theme.tcmPrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A lastSubmitTime of 0 means there has been no earlier submission, so the cooldown is skipped.
 * correctionResubmitCooldownMs is in milliseconds.
 */
internal class QuestionnaireActionsItem(
    private val isSaving: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val fearColdLevel: MutableState<String>,
    private val sleepQuality: MutableState<String>,
    private val fatigueLevel: MutableState<String>,
    private val additionalNotes: MutableState<String>,
    private val token: String,
    private val onSaved: () -> Unit,
    private val coldHandsFeet: MutableState<String>,
    private val dryHeatFeeling: MutableState<String>,
    private val emotionState: MutableState<Set<String>>,
    private val appetiteStatus: MutableState<String>,
    private val bloatingAfterMeal: MutableState<String>,
    private val coldFoodTolerance: MutableState<String>,
    private val menstrualFlow: MutableState<String>,
    private val menstrualColor: MutableState<String>,
    private val bloodClot: MutableState<String>,
    private val premenstrualSymptoms: MutableState<Set<String>>,
    private val correctionResubmitCooldownMs: Long,
    private val lastSubmitTime: MutableState<Long>,
    private val cooldownMessage: MutableState<String>,
    private val showCooldownDialog: MutableState<Boolean>,
    private val tcmSummary: String,
    private val sentErrorMsg: MutableState<String>,
    private val sentSuccess: MutableState<Boolean>,
    private val showSentDialog: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, an instance is called like a function from inside a lazy list
     * item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Padding is applied on the sides and top only, so whatever comes next in the list sets
        // the bottom spacing.
        Column(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp).padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The analytics event carries three answers and only the length of the notes,
                // never their text. The save button gets weight 1 against the submit button's 2,
                // so it takes one third of the row.
                OutlinedButton(
                    onClick = {
                        AnalyticsTracker.track("click", "TCMQuestionnaire", "保存问卷草稿", mapOf(
                            "fearColdLevel" to fearColdLevel.value,
                            "sleepQuality" to sleepQuality.value,
                            "fatigueLevel" to fatigueLevel.value,
                            "notesLen" to additionalNotes.value.length
                        ))
                        isSaving.value = true
                        scope.launch {
                            // isSaving is set to true before this launch, so both buttons are
                            // disabled from the next recomposition. This code never clears the
                            // flag; it is passed in with the answers.
                            saveQuestionnaire(
                                token, onSaved, fearColdLevel, coldHandsFeet, dryHeatFeeling, sleepQuality,
                                fatigueLevel, emotionState, appetiteStatus, bloatingAfterMeal, coldFoodTolerance,
                                menstrualFlow, menstrualColor, bloodClot, premenstrualSymptoms, additionalNotes,
                                isSaving
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSaving.value && !isSubmitting.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = tcmPrimary),
                    content = {
                        Text(if (isSaving.value) "保存中…" else "保存问卷草稿")
                    }
                )
                Button(
                    onClick = {
                        AnalyticsTracker.track("click", "TCMQuestionnaire", "提交给健康顾问", mapOf(
                            "fearColdLevel" to fearColdLevel.value,
                            "sleepQuality" to sleepQuality.value,
                            "fatigueLevel" to fatigueLevel.value,
                            "emotionState" to emotionState.value.joinToString("/"),
                            "notesLen" to additionalNotes.value.length
                        ))
                        val now = System.currentTimeMillis() - lastSubmitTime.value
                        if (lastSubmitTime.value > 0L && now < correctionResubmitCooldownMs) {
                            // Here "now" holds the elapsed time since the last submission, not a
                            // timestamp. For example, with a cooldown of 86,400,000 and 77,400,000
                            // elapsed, remaining is 9,000,000.
                            val remaining = correctionResubmitCooldownMs - now
                            val hours = remaining / 3600000
                            // Both divisions truncate, so 9,000,000 ms shows as 2 hours 30
                            // minutes. Leftover seconds are dropped, so anything under one minute
                            // shows as 0 hours 0 minutes.
                            val mins = (remaining % 3600000) / 60000
                            cooldownMessage.value = "每24小时只能提交一次矫正申请\n距下次可提交还需 $hours 小时 $mins 分钟"
                            showCooldownDialog.value = true
                            // This returns from the onClick lambda only. isSubmitting stays false
                            // and no request is launched; the user sees only the cooldown dialog.
                            return@Button
                        }
                        isSubmitting.value = true
                        scope.launch {
                            // lastSubmitTime and the result states for the dialog, error and
                            // success are passed in alongside the answers. This code does not
                            // update lastSubmitTime itself.
                            submitQuestionnaireCorrection(
                                token, tcmSummary, fearColdLevel, coldHandsFeet, dryHeatFeeling, sleepQuality,
                                fatigueLevel, emotionState, appetiteStatus, bloatingAfterMeal, coldFoodTolerance,
                                menstrualFlow, menstrualColor, bloodClot, premenstrualSymptoms, additionalNotes,
                                lastSubmitTime, sentErrorMsg, isSubmitting, sentSuccess, showSentDialog
                            )
                        }
                    },
                    modifier = Modifier.weight(2f),
                    enabled = !isSaving.value && !isSubmitting.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary),
                    content = {
                        Text(if (isSubmitting.value) "提交中…" else "提交给健康顾问")
                    }
                )
            }
        }
    }
}
