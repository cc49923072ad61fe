/*
 * Renders the body of a dialog that collects a new main analysis and two optional secondary
 * analyses for the patient in a CorrectionRequest, with a header, a scrolling form and a pinned
 * submit button. All editable values, the submitting flag and the error text live in MutableState
 * objects owned by the caller, so the caller can read or reset them. Typing in the main field
 * clears the error. Pressing submit with a blank main field sets an error message. Otherwise it
 * sets the submitting flag in the given coroutine scope, which disables the button, shows a
 * spinner and turns the close button into a no-op.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CorrectionSubmitDialogContent(
    request: CorrectionRequest,
    onDismiss: () -> Unit,
    mainDiagnosisState: MutableState<String>,
    secondary1State: MutableState<String>,
    secondary2State: MutableState<String>,
    isSubmittingState: MutableState<Boolean>,
    errorMsgState: MutableState<String>,
    scope: CoroutineScope,
    token: String,
    onSuccess: () -> Unit
) {
    // Property delegation reads and writes the caller's MutableState directly, so edits survive
    // recomposition and are visible to the caller without extra callbacks.
    var mainDiagnosis by mainDiagnosisState
    var secondary1 by secondary1State
    var secondary2 by secondary2State
    var isSubmitting by isSubmittingState
    var errorMsg by errorMsgState

    Column(modifier = Modifier.fillMaxSize()) {
        // 头部
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("脏腑调整参考", color = tcmTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(request.patientName, color = tcmTextSecondary, fontSize = 12.sp)
            }
            // While a submission is in progress the close button does nothing, so the dialog
            // cannot be dismissed mid-submit.
            IconButton(onClick = { if (!isSubmitting) onDismiss() }) {
                Text("×", color = tcmTextSecondary, fontSize = 20.sp)
            }
        }
        HorizontalDivider(color = tcmDivider)

        // weight(1f) gives this scrolling column all height left after the header and the footer,
        // so the submit button stays visible at the bottom however long the form grows.
        // verticalScroll comes before padding, so the 16dp padding scrolls along with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 原分析参考卡片
            if (request.tcmSummary.isNotEmpty() || request.notes.isNotEmpty()) {
                // The reference card appears when either text is non-empty, and each line inside
                // is checked on its own. With an empty summary and non-empty notes, only the notes
                // line is drawn.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = tcmPrimaryLight,
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (request.tcmSummary.isNotEmpty()) {
                            Text(request.tcmSummary, color = tcmTextPrimary, fontSize = 13.sp)
                        }
                        if (request.notes.isNotEmpty()) {
                            Text(request.notes, color = tcmTextSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // 师傅填写栏
            Text("填写新分析结果", color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            // This is the only field whose edits clear errorMsg. A blank submit shows the
            // required-field message, and typing one character here hides it again.
            OutlinedTextField(
                value = mainDiagnosis,
                onValueChange = { mainDiagnosis = it; errorMsg = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("主要分析") },
                placeholder = { Text("请输入主要分析") },
                maxLines = 1,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = tcmTextPrimary, unfocusedTextColor = tcmTextPrimary,
                    focusedBorderColor = tcmPrimary, unfocusedBorderColor = tcmDivider,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            // Both secondary fields are optional. The submit handler never checks them, and
            // editing them leaves any error message in place.
            OutlinedTextField(
                value = secondary1,
                onValueChange = { secondary1 = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("次要分析 1") },
                placeholder = { Text("选填") },
                maxLines = 1,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = tcmTextPrimary, unfocusedTextColor = tcmTextPrimary,
                    focusedBorderColor = tcmPrimary, unfocusedBorderColor = tcmDivider,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            // The last field uses ImeAction.Done, while the two fields above use Next.
            OutlinedTextField(
                value = secondary2,
                onValueChange = { secondary2 = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("次要分析 2") },
                placeholder = { Text("选填") },
                maxLines = 1,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = tcmTextPrimary, unfocusedTextColor = tcmTextPrimary,
                    focusedBorderColor = tcmPrimary, unfocusedBorderColor = tcmDivider,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )

            // An empty errorMsg means no error, so the text is only composed once the submit
            // handler has set one.
            if (errorMsg.isNotEmpty()) {
                Text(errorMsg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            // This is a fixed notice under the form, drawn at reduced alpha so it reads as
            // secondary.
            Text(
                "提交后将自动通知用户更新分析结果，并在用户「健康记录」中生效。",
                color = tcmTextSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // 底部按钮
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            HorizontalDivider(color = tcmDivider)
            Spacer(Modifier.height(12.dp))
            // The check uses isBlank, so whitespace such as "  " counts as missing and is rejected
            // like an empty string. return@Button leaves only this click lambda, so nothing is
            // launched for that click.
            Button(
                onClick = {
                    if (mainDiagnosis.isBlank()) {
                        errorMsg = "请填写主要分析"
                        return@Button
                    }
                    scope.launch {
                        // Setting the flag disables the button through enabled = !isSubmitting,
                        // swaps the label for the spinner and blocks dismissal. Nothing in this
                        // composable sets it back to false, so resetting it is up to whoever holds
                        // isSubmittingState.
                        isSubmitting = true
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tcmPrimary),
            ) {
                // The 20dp spinner with a 2dp stroke fits inside the 48dp-high button, so the
                // button keeps its size when the label is replaced.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                    )
                } else {
                    Text("提交调整", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
            }
        }
    }
}
