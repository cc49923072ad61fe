/*
 * Emits four menstrual-cycle questions straight into the receiving Column: three single-choice
 * rows backed by MutableState<String> and one multi-choice row backed by
 * MutableState<Set<String>>. Reading each value during composition makes the rows recompose when
 * the caller's state changes, and each row writes back through a lambda remembered on first
 * composition. No card or other container is added here.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.MenstrualQuestionContent(
    menstrualFlowState: MutableState<String>,
    menstrualColorState: MutableState<String>,
    bloodClotState: MutableState<String>,
    premenstrualSymptomsState: MutableState<Set<String>>
) {
    // 月经量
    val flowOptions = listOf("偏少", "正常", "偏多")
    val selectedFlow = menstrualFlowState.value
    val onFlowSelected = remember { { s: String -> menstrualFlowState.value = s } }
    SingleChoiceRow(
        title = "本次月经量",
        options = flowOptions,
        selectedOption = selectedFlow,
        onOptionSelected = onFlowSelected
    )

    Spacer(Modifier.height(12.dp))

    // 经色
    val colorOptions = listOf("偏淡", "正常", "偏暗", "发黑")
    val selectedColor = menstrualColorState.value
    val onColorSelected = remember { { s: String -> menstrualColorState.value = s } }
    SingleChoiceRow(
        title = "经色情况",
        options = colorOptions,
        selectedOption = selectedColor,
        onOptionSelected = onColorSelected
    )

    Spacer(Modifier.height(12.dp))

    // 血块
    val clotOptions = listOf("无", "少量", "较多")
    val selectedClot = bloodClotState.value
    val onClotSelected = remember { { s: String -> bloodClotState.value = s } }
    SingleChoiceRow(
        title = "是否有血块",
        options = clotOptions,
        selectedOption = selectedClot,
        onOptionSelected = onClotSelected
    )

    Spacer(Modifier.height(12.dp))

    // 经前症状
    val symptomOptions = listOf("无明显", "乳房胀痛", "小腹胀痛", "腰酸", "情绪波动", "睡眠变差")
    val selectedSymptoms = premenstrualSymptomsState.value
    // The toggle reads premenstrualSymptomsState.value at tap time rather than selectedSymptoms,
    // which this once-remembered lambda would hold only from first composition. A chosen option is
    // removed and any other is added: from {腰酸}, tapping 腰酸 gives an empty set and tapping 乳房胀痛
    // gives both. Each tap assigns a new set with different contents, which is what notifies
    // Compose.
    val onSymptomsSelected = remember { { s: String ->
        premenstrualSymptomsState.value = if (s in premenstrualSymptomsState.value) {
            premenstrualSymptomsState.value - s
        } else {
            premenstrualSymptomsState.value + s
        }
    } }
    MultiChoiceRow(
        title = "经前表现（可多选）",
        options = symptomOptions,
        selectedOptions = selectedSymptoms,
        onOptionSelected = onSymptomsSelected
    )
}
