/*
 * Shows sleep quality, fatigue level and emotional state questions inside one QuestionCard, for
 * use as a lazy list item. The two single-choice answers live in caller-owned MutableState<String>
 * values and the emotion answer in a MutableState<Set<String>>; each row reads its state to show
 * the selection and writes taps back through a callback remembered on first composition.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SleepQuestionItem(
    sleepQualityState: MutableState<String>,
    fatigueLevelState: MutableState<String>,
    emotionState: MutableState<Set<String>>
) {
    QuestionCard {
        // 睡眠质量
        val options = listOf("较好", "入睡困难", "易醒多梦", "睡后仍乏")
        val selected = sleepQualityState.value
        val onSelectedCallback = remember { { selectedOption: String -> sleepQualityState.value = selectedOption } }

        SingleChoiceRow(
            title = "近期睡眠情况",
            options = options,
            selectedOption = selected,
            onOptionSelected = onSelectedCallback
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 疲乏程度
        val fatigueOptions = listOf("无明显", "轻度", "中度", "明显")
        val fatigueSelected = fatigueLevelState.value
        val onFatigueSelectedCallback = remember { { selectedOption: String -> fatigueLevelState.value = selectedOption } }

        SingleChoiceRow(
            title = "近期疲乏程度",
            options = fatigueOptions,
            selectedOption = fatigueSelected,
            onOptionSelected = onFatigueSelectedCallback
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 情绪状态
        val emotionOptions = listOf("平稳", "烦躁", "焦虑", "易叹气", "低落")
        val emotionSelectedSet = emotionState.value
        // Adds the option when absent and removes it when present, always reading
        // emotionState.value at tap time so the once-remembered lambda never works from an old
        // set; from {烦躁}, tapping 焦虑 gives {烦躁, 焦虑} and tapping 烦躁 again leaves {焦虑}. 平稳 is not
        // exclusive of the other options.
        val onEmotionSelectedCallback = remember { { selectedOption: String ->
            emotionState.value = if (selectedOption in emotionState.value) {
                emotionState.value - selectedOption
            } else {
                emotionState.value + selectedOption
            }
        } }

        MultiChoiceRow(
            title = "近期情绪状态（可多选）",
            options = emotionOptions,
            selectedOptions = emotionSelectedSet,
            onOptionSelected = onEmotionSelectedCallback
        )
    }
}
