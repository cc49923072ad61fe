/*
 * Draws the constitution analysis card and handles taps on its correction button. The class holds
 * MutableState handles passed in from outside: the pattern, a status string, the last submission
 * time, and the flags and message for three dialogs. Content reads them, and onCorrectionClick
 * writes them. The status string drives the analytics action name, the hint under the disclaimer,
 * and the button's tint and click branch, so a new status value must be handled in each place. The
 * values handled are "submitted", "draft_saved", "updated" and anything else. Dialogs are opened
 * only by setting their flags here; whatever observes those flags shows them.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.TcmPattern
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmSecondary
import com.bellavia.ring.ui.theme.tcmSecondaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * correctionResubmitCooldownMs is the only plain value. Every other parameter is shared state, so
 * writes made here are seen by any composable reading the same instances.
 */
internal class TcmAnalysisScreenCardContent(
    private val tcm: MutableState<TcmPattern>,
    private val correctActionStatus: MutableState<String>,
    private val correctionResubmitCooldownMs: Long,
    private val correctionCooldownMessage: MutableState<String>,
    private val showCorrectionCooldownDialog: MutableState<Boolean>,
    private val lastCorrectionSubmitTime: MutableState<Long>,
    private val showResetConfirmDialog: MutableState<Boolean>,
    private val showCorrectionConfirmDialog: MutableState<Boolean>
) {
    // Tells the user how long remains until the next correction can be submitted.
    private fun showCorrectionResubmitWait(
        cooldownMs: Long,
        lastSubmitTime: MutableState<Long>,
        message: MutableState<String>,
        showDialog: MutableState<Boolean>,
        prefix: String
    ) {
        // A lastSubmitTime of 0 or less means nothing has been submitted. An elapsed time at or
        // past the cooldown means the wait is over. In both cases no message or dialog is
        // produced.
        val elapsed = System.currentTimeMillis() - lastSubmitTime.value
        if (lastSubmitTime.value > 0 && elapsed < cooldownMs) {
            val remaining = cooldownMs - elapsed
            // Both divisions truncate. With a 48-hour cooldown (172,800,000 ms) and 10 h 30 min 40
            // s elapsed, remaining is 37 h 29 min 20 s, and the message reads 37 hours 29 minutes
            // with the seconds dropped.
            val hours = remaining / 3_600_000L
            val minutes = (remaining % 3_600_000L) / 60_000L
            message.value = "$prefix\n距下次可提交还需 $hours 小时 $minutes 分钟"
            showDialog.value = true
        }
    }

    private fun onCorrectionClick(
        cooldownMs: Long,
        status: MutableState<String>,
        cooldownMessage: MutableState<String>,
        showCooldownDialog: MutableState<Boolean>,
        lastSubmitTime: MutableState<Long>,
        showResetDialog: MutableState<Boolean>,
        showConfirmDialog: MutableState<Boolean>
    ) {
        // The tracked action names the status as the user saw it. Unknown statuses are logged as
        // the default action, and the raw status is sent as a parameter.
        val action = when (status.value) {
            "submitted" -> "已发送（冷却期）"
            "draft_saved" -> "继续编辑问卷"
            "updated" -> "已更新（去矫正）"
            else -> "去矫正"
        }
        // Tracking happens before the branch, so each tap is recorded whichever dialog follows.
        AnalyticsTracker.track("click", "TCMAnalysis", action, mapOf("correctActionStatus" to status.value))
        // submitted always shows a fixed waiting message, whatever the time. updated shows the
        // remaining wait inside the cooldown, and the reset confirmation after it. draft_saved
        // falls through to the plain confirmation, the same as an unknown status.
        when (status.value) {
            "submitted" -> {
                cooldownMessage.value = "矫正申请已提交，等待顾问进行处理，如果48h内未处理，请联系客服。"
                showCooldownDialog.value = true
            }

            "updated" -> {
                val elapsed = System.currentTimeMillis() - lastSubmitTime.value
                // This repeats the test inside showCorrectionResubmitWait so that the else branch
                // can open the reset dialog. Once the cooldown has passed, the helper alone would
                // simply do nothing.
                if (lastSubmitTime.value > 0 && elapsed < cooldownMs) {
                    showCorrectionResubmitWait(cooldownMs, lastSubmitTime, cooldownMessage, showCooldownDialog, "矫正结果已由顾问更新")
                } else {
                    showResetDialog.value = true
                }
            }

            else -> {
                showConfirmDialog.value = true
            }
        }
    }

    /**
     * Declared as a member extension on ColumnScope, so a call needs both a ColumnScope receiver
     * and this instance in scope, such as with(card) { Content() } inside a Column. The body lays
     * out its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The weighted text column takes whatever width remains after the fixed 40 dp
                // icon.
                Column(modifier = Modifier.weight(1f)) {
                    Surface(
                        color = tcmSecondaryLight,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        TcmPatternTagContent()
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = tcm.value.primary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = tcmTextPrimary
                    )
                    // The cycle phase line is read from the global AppState and appears only when
                    // a non-empty label exists.
                    AppState.cycleInfo?.phase?.label?.let { label ->
                        if (label.isNotEmpty()) {
                            Text(
                                text = label,
                                fontSize = 13.sp,
                                color = tcmTextSecondary
                            )
                        }
                    }
                }
                Icon(
                    Icons.Filled.LocalFlorist,
                    null,
                    modifier = Modifier.size(40.dp),
                    tint = tcmPrimary.copy(alpha = 0.5f)
                )
            }

            // The explanation and today-priority blocks, with their spacers, are skipped when
            // their text is empty, so the card shrinks instead of leaving gaps.
            if (tcm.value.explanation.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = tcm.value.explanation,
                    fontSize = 13.sp,
                    color = tcmTextSecondary,
                    lineHeight = 20.sp
                )
            }

            if (tcm.value.todayPriority.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    color = tcmPrimaryLight,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    TodayPriorityContent(tcm = tcm)
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            HorizontalDivider(color = tcmDivider)
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "智能监测结果为日常养护参考，可结合问卷进一步补充",
                        fontSize = 11.sp,
                        color = tcmTextSecondary,
                        lineHeight = 16.sp
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Uses the same status values as onCorrectionClick, here to choose the hint
                    // under the disclaimer.
                    Text(
                        text = when (correctActionStatus.value) {
                            "updated" -> "分析结果已结合健康顾问判断更新"
                            "submitted" -> "您的健康顾问将在24小时内更新结果"
                            "draft_saved" -> "问卷已保存，可继续补充或提交"
                            else -> "补充身体感受信息，供健康顾问参考"
                        },
                        fontSize = 11.sp,
                        color = tcmSecondary,
                        lineHeight = 15.sp
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The lambda is remembered without keys, so it is built once for this call site.
                // It still acts on current values, because it reads the MutableState fields only
                // when tapped.
                val onClick = remember {
                    {
                        onCorrectionClick(
                            correctionResubmitCooldownMs,
                            correctActionStatus,
                            correctionCooldownMessage,
                            showCorrectionCooldownDialog,
                            lastCorrectionSubmitTime,
                            showResetConfirmDialog,
                            showCorrectionConfirmDialog
                        )
                    }
                }
                // submitted and updated tint the button differently from other statuses, but it
                // stays clickable in every status, and onCorrectionClick decides what a tap does.
                Surface(
                    color = when (correctActionStatus.value) {
                        "submitted", "updated" -> tcmSecondaryLight
                        else -> tcmPrimaryLight
                    },
                    shape = RoundedCornerShape(20.dp),
                    modifier = Modifier.clickable(onClick = onClick)
                ) {
                    CorrectActionButtonContent(correctActionStatus = correctActionStatus)
                }
            }
        }
    }
}
