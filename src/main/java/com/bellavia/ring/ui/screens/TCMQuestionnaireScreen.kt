/*
 * Renders a body-feeling questionnaire in Compose and turns its answers into a request map or a
 * sectioned text message. Each answer lives in a remembered MutableState owned by
 * TCMQuestionnaireScreen. Simple questions pass a value plus a setter lambda to the shared choice
 * rows, while section composables receive the MutableState objects themselves and write to them
 * directly. When a token is present, the screen starts a load with it and adds an actions item
 * that is handed all answer, cooldown and dialog state; two AlertDialogs then read those flags.
 * buildQuestionnaireBody and buildDoctorMessage are pure formatters over the same fifteen answers.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AppTab
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import kotlinx.coroutines.launch

/**
 * Produces one entry per parameter under a snake_case key. Empty strings are kept as entries
 * rather than dropped, unlike in buildDoctorMessage. Both sets become lists in the set's iteration
 * order, and submit is passed through unchanged.
 */
fun buildQuestionnaireBody(
    fearColdLevel: String,
    coldHandsFeet: String,
    dryHeatFeeling: String,
    sleepQuality: String,
    fatigueLevel: String,
    emotionState: Set<String>,
    appetiteStatus: String,
    bloatingAfterMeal: String,
    coldFoodTolerance: String,
    menstrualFlow: String,
    menstrualColor: String,
    bloodClot: String,
    premenstrualSymptoms: Set<String>,
    additionalNotes: String,
    submit: Boolean
): Map<String, Any?> = mapOf(
    "fear_cold_level" to fearColdLevel,
    "cold_hands_feet" to coldHandsFeet,
    "dry_heat_feeling" to dryHeatFeeling,
    "sleep_quality" to sleepQuality,
    "fatigue_level" to fatigueLevel,
    "emotion_state" to emotionState.toList(),
    "appetite_status" to appetiteStatus,
    "bloating_after_meal" to bloatingAfterMeal,
    "cold_food_tolerance" to coldFoodTolerance,
    "menstrual_flow" to menstrualFlow,
    "menstrual_color" to menstrualColor,
    "blood_clot" to bloodClot,
    "premenstrual_symptoms" to premenstrualSymptoms.toList(),
    "additional_notes" to additionalNotes,
    "submit" to submit
)

// 拼装发给顾问的文字版问卷，空项不输出
private fun buildDoctorMessage(
    tcmSummary: String,
    fearColdLevel: String,
    coldHandsFeet: String,
    dryHeatFeeling: String,
    sleepQuality: String,
    fatigueLevel: String,
    emotionState: Set<String>,
    appetiteStatus: String,
    bloatingAfterMeal: String,
    coldFoodTolerance: String,
    menstrualFlow: String,
    menstrualColor: String,
    bloodClot: String,
    premenstrualSymptoms: Set<String>,
    additionalNotes: String
): String {
    // Headings one to four and the blank line after each of the first three are always written, so
    // a heading appears even when every answer under it is empty; only the individual answer lines
    // are skipped.
    val sb = StringBuilder()
    // The summary block and its trailing blank line appear only for a non-empty summary; otherwise
    // the text starts at the questionnaire heading.
    if (tcmSummary.isNotEmpty()) {
        sb.appendLine("【中医分析结果】")
        sb.appendLine(tcmSummary)
        sb.appendLine()
    }
    sb.appendLine("【身体感受问卷】")
    sb.appendLine("一、寒热感受")
    if (fearColdLevel.isNotEmpty()) sb.appendLine("  近期是否怕冷：$fearColdLevel")
    if (coldHandsFeet.isNotEmpty()) sb.appendLine("  是否手足发凉：$coldHandsFeet")
    if (dryHeatFeeling.isNotEmpty()) sb.appendLine("  是否容易口干、烦热：$dryHeatFeeling")
    sb.appendLine()
    sb.appendLine("二、睡眠与精神")
    if (sleepQuality.isNotEmpty()) sb.appendLine("  近期睡眠情况：$sleepQuality")
    if (fatigueLevel.isNotEmpty()) sb.appendLine("  近期疲乏程度：$fatigueLevel")
    // Multi-choice answers are joined with the Chinese enumeration comma, so a set holding A then
    // B prints as "A、B"; an empty set omits the whole line.
    if (emotionState.isNotEmpty()) sb.appendLine("  近期情绪状态：" + emotionState.joinToString("、"))
    sb.appendLine()
    sb.appendLine("三、饮食与脾胃")
    if (appetiteStatus.isNotEmpty()) sb.appendLine("  食欲情况：$appetiteStatus")
    if (bloatingAfterMeal.isNotEmpty()) sb.appendLine("  饭后腹胀情况：$bloatingAfterMeal")
    if (coldFoodTolerance.isNotEmpty()) sb.appendLine("  是否怕生冷或不耐寒凉：$coldFoodTolerance")
    sb.appendLine()
    sb.appendLine("四、月经相关表现")
    if (menstrualFlow.isNotEmpty()) sb.appendLine("  本次月经量：$menstrualFlow")
    if (menstrualColor.isNotEmpty()) sb.appendLine("  经色情况：$menstrualColor")
    if (bloodClot.isNotEmpty()) sb.appendLine("  是否有血块：$bloodClot")
    if (premenstrualSymptoms.isNotEmpty()) sb.appendLine("  经前表现：" + premenstrualSymptoms.joinToString("、"))
    // Unlike sections one to four, section five, heading included, is emitted only when notes are
    // non-empty, and it brings its own leading blank line.
    if (additionalNotes.isNotEmpty()) {
        sb.appendLine()
        sb.appendLine("五、补充说明")
        sb.appendLine("  $additionalNotes")
    }
    // trimEnd removes the newline left by the last appendLine. With empty notes the text ends on
    // the last section-four line, or on its heading if all four answers are empty. Trailing spaces
    // typed at the end of the notes are also stripped.
    return sb.toString().trimEnd()
}

/**
 * token gates both the initial load and the actions item, so with a null token the form can be
 * filled but has no submit controls. onNavigate backs the back button, onSkip goes to the actions
 * item, and onSubmitted runs only after a successful send is acknowledged.
 */
@Composable
fun TCMQuestionnaireScreen(
    token: String? = null,
    source: String = "default",
    extra: String = "",
    onOpenAppTab: () -> Unit = {},
    onNavigate: () -> Unit = {},
    onSkip: () -> Unit = {},
    onSubmitted: () -> Unit = {}
) {
    // The scope is tied to this screen's composition, not to a single effect. The same scope is
    // used for the load and handed to the actions item.
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showSentDialog = remember { mutableStateOf(false) }
    // Starts as true. Both the sent-dialog wording and whether onSubmitted fires read it, so it
    // must be set before showSentDialog becomes true.
    val sentSuccess = remember { mutableStateOf(true) }
    val sentErrorMsg = remember { mutableStateOf("") }
    // Read from the cache only on first composition. A missing entry or a non-numeric value falls
    // back to 0L. The same MutableState object goes to the load and to the actions item.
    val lastSubmitTime = remember { mutableStateOf(LocalCache.get("tcm_correction_last_submit")?.toLongOrNull() ?: 0L) }

    // Keyed on token, so the effect restarts when token changes, including from null to a value; a
    // null token launches nothing.
    LaunchedEffect(token) {
        if (token != null) {
            // Launched in the screen scope rather than the effect's own coroutine, so a token
            // change does not cancel a check already running.
            scope.launch { loadLatestQuestionnaire(token, lastSubmitTime) }
        }
    }

    val showCooldownDialog = remember { mutableStateOf(false) }
    val cooldownMessage = remember { mutableStateOf("") }

    // An empty string means unanswered and matches no option in SingleChoiceRow, so nothing is
    // highlighted. These use remember, so answers survive recomposition but start empty each time
    // the screen enters composition.
    val fearColdLevel = remember { mutableStateOf("") }
    val coldHandsFeet = remember { mutableStateOf("") }
    val dryHeatFeeling = remember { mutableStateOf("") }
    val sleepQuality = remember { mutableStateOf("") }
    val fatigueLevel = remember { mutableStateOf("") }
    val emotionState = remember { mutableStateOf(setOf<String>()) }
    val appetiteStatus = remember { mutableStateOf("") }
    val bloatingAfterMeal = remember { mutableStateOf("") }
    val coldFoodTolerance = remember { mutableStateOf("") }
    val menstrualFlow = remember { mutableStateOf("") }
    val menstrualColor = remember { mutableStateOf("") }
    val bloodClot = remember { mutableStateOf("") }
    val premenstrualSymptoms = remember { mutableStateOf(setOf<String>()) }
    val additionalNotes = remember { mutableStateOf("") }

    // Both the button and an outside dismissal only hide the dialog; no callback runs and the form
    // stays as filled.
    if (showCooldownDialog.value) AlertDialog(
        onDismissRequest = { showCooldownDialog.value = false },
        confirmButton = { TextButton(onClick = { showCooldownDialog.value = false }) { Text("我知道了") } },
        title = { Text("无法提交", fontWeight = FontWeight.Bold) },
        text = { Text(cooldownMessage.value) }
    )

    // Both close paths hide the dialog, then call onSubmitted only on success, so a failure leaves
    // the user on the filled form. The body text prefers success wording, then the stored error
    // message, then a generic network hint when no message was set.
    if (showSentDialog.value) AlertDialog(
        onDismissRequest = {
            showSentDialog.value = false
            if (sentSuccess.value) onSubmitted()
        },
        confirmButton = {
            TextButton(onClick = {
                showSentDialog.value = false
                if (sentSuccess.value) onSubmitted()
            }) { Text("回「我的」查看") }
        },
        title = { Text(if (sentSuccess.value) "矫正申请已提交" else "提交失败", fontWeight = FontWeight.Bold) },
        text = {
            Text(
                if (sentSuccess.value) "您的身体感受问卷已发送至顾问的「脏腑调整参考」，顾问审核后将更新您的" + AppTab.TCM.label + "结果"
                else if (sentErrorMsg.value.isNotEmpty()) "提交未成功：${sentErrorMsg.value}"
                else "提交未成功，请检查网络后重试"
            )
        }
    )

    // 两次提交的最小间隔（24 小时）
    val cooldownMillis = 24 * 60 * 60 * 1000L

    // Each heading and card is a separate lazy item. The 32dp bottom padding keeps the last item
    // clear of the screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Calls onNavigate directly, without saving the answers or asking for
                // confirmation.
                TextButton(onClick = onNavigate) { Text("返回", color = tcmPrimary) }
                Text("身体感受问卷", color = tcmTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        item { Spacer(Modifier.height(4.dp)) }

        // 一、寒热感受
        item { QSectionHeader("一、寒热感受") }
        item {
            QuestionCard {
                // The option label itself is stored as the answer, with no separate code, so
                // changing a label's wording changes the stored value.
                SingleChoiceRow("近期是否怕冷", listOf("比较怕", "一般", "无所谓"), fearColdLevel.value) { fearColdLevel.value = it }
                Spacer(Modifier.height(12.dp))
                SingleChoiceRow("是否手足发凉", listOf("是", "否"), coldHandsFeet.value) { coldHandsFeet.value = it }
                Spacer(Modifier.height(12.dp))
                SingleChoiceRow("是否容易口干、烦热", listOf("是", "否"), dryHeatFeeling.value) { dryHeatFeeling.value = it }
            }
        }

        // 二、睡眠与精神
        item { QSectionHeader("二、睡眠与精神") }
        // These composables receive MutableState objects rather than values, so they read and
        // write the answers without setter lambdas.
        item { SleepQuestionItem(sleepQuality, fatigueLevel, emotionState) }

        // 三、饮食与脾胃
        item { QSectionHeader("三、饮食与脾胃") }
        item { DigestionQuestionItem(appetiteStatus, bloatingAfterMeal, coldFoodTolerance) }

        // 四、月经相关表现
        item { QSectionHeader("四、月经相关表现") }
        // The card wrapper is applied here, outside the content composable, unlike the sleep and
        // digestion items.
        item { QuestionCard { MenstrualQuestionContent(menstrualFlow, menstrualColor, bloodClot, premenstrualSymptoms) } }

        // 五、补充说明
        item { QSectionHeader("五、补充说明") }
        item { AdditionalNotesItem(additionalNotes) }

        // The arguments are positional, so their order must match the declaration exactly;
        // swapping two MutableState<String> arguments still compiles but mixes up answers.
        // cooldownMillis is 24 × 60 × 60 × 1000 = 86,400,000 ms. The value returned by the call is
        // then invoked with this item's LazyItemScope.
        if (token != null) item {
            QuestionnaireActionsItem(
                isSaving, isSubmitting, scope, fearColdLevel, sleepQuality, fatigueLevel, additionalNotes, token, onSkip,
                coldHandsFeet, dryHeatFeeling, emotionState, appetiteStatus, bloatingAfterMeal, coldFoodTolerance,
                menstrualFlow, menstrualColor, bloodClot, premenstrualSymptoms, cooldownMillis, lastSubmitTime,
                cooldownMessage, showCooldownDialog, extra, sentErrorMsg, sentSuccess, showSentDialog
            )(this)
        }
    }
}

// ── Section header ────────────────────────────────────────────────────────────

@Composable
private fun QSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 8.dp),
        color = tcmPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
    )
}

// ── Question card ─────────────────────────────────────────────────────────────

@Composable
internal fun QuestionCard(content: @Composable ColumnScope.() -> Unit) {
    // Zero elevation leaves tcmCardBg as the only thing separating a card from the tcmBackground
    // list. Content runs in ColumnScope inside 16dp padding, so callers can use Column modifiers.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = tcmCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) { Column(modifier = Modifier.padding(16.dp), content = content) }
}

// ── Choice row ────────────────────────────────────────────────────────────────

@Composable
internal fun SingleChoiceRow(
    title: String,
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    // Selection is plain string equality. Tapping the already chosen option reports the same value
    // again, so this row can change a choice but never clear it.
    Column {
        Text(title, color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { opt ->
                val sel = selectedOption == opt
                // weight(1f) gives every option an equal share of the row width whatever its label
                // length; for example, two options each take half.
                Surface(
                    modifier = Modifier.weight(1f).clickable { onOptionSelected(opt) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (sel) tcmPrimary else tcmBackground,
                    tonalElevation = 0.dp
                ) {
                    Text(
                        opt,
                        modifier = Modifier.padding(vertical = 7.dp),
                        color = if (sel) Color.White else tcmTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Reports only the tapped option; the caller decides whether to add or remove it. Highlighting
 * then follows set membership on the next recomposition. FlowRow wraps chips onto further lines
 * when they run out of width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MultiChoiceRow(
    title: String,
    options: List<String>,
    selectedOptions: Set<String>,
    onOptionSelected: (String) -> Unit
) {
    Column {
        Text(title, color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEach { opt ->
                val sel = selectedOptions.contains(opt)
                // Unlike SingleChoiceRow, chips carry no weight and are sized to their text plus
                // 14dp horizontal padding.
                Surface(
                    modifier = Modifier.clickable { onOptionSelected(opt) },
                    shape = RoundedCornerShape(20.dp),
                    color = if (sel) tcmPrimary else tcmBackground
                ) {
                    Text(
                        opt,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (sel) Color.White else tcmTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
