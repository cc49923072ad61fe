/*
 * Renders three single-choice questions about digestion inside one QuestionCard, each bound to a
 * MutableState<String> owned by the caller. Each row reads its state's current value to show the
 * selection and writes the tapped option back through a remembered callback, so the caller holds
 * the answers and this composable only displays and updates them. As a LazyItemScope extension it
 * is meant to be emitted as one lazy list item.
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
internal fun LazyItemScope.DigestionQuestionItem(
    appetiteStatusState: MutableState<String>,
    bloatingAfterMealState: MutableState<String>,
    coldFoodToleranceState: MutableState<String>
) {
    QuestionCard {
        // 食欲
        val options = listOf("正常", "食欲偏差", "偏少", "易饥")
        val selected = appetiteStatusState.value
        // remember with no keys keeps one lambda across recompositions, bound to the state object
        // passed on first composition, so the caller must keep passing the same MutableState
        // instances for taps to reach the current state.
        val onSelectedCallback = remember { { selectedOption: String -> appetiteStatusState.value = selectedOption } }
        SingleChoiceRow(
            title = "食欲情况",
            options = options,
            selectedOption = selected,
            onOptionSelected = onSelectedCallback
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 腹胀
        val bloatingOptions = listOf("无", "偶尔", "经常", "明显")
        val bloatingSelected = bloatingAfterMealState.value
        val onBloatingCallback = remember { { selectedOption: String -> bloatingAfterMealState.value = selectedOption } }
        SingleChoiceRow(
            title = "饭后腹胀情况",
            options = bloatingOptions,
            selectedOption = bloatingSelected,
            onOptionSelected = onBloatingCallback
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 怕生冷
        val coldOptions = listOf("无", "偶尔", "经常", "明显")
        val coldSelected = coldFoodToleranceState.value
        val onColdCallback = remember { { selectedOption: String -> coldFoodToleranceState.value = selectedOption } }
        SingleChoiceRow(
            title = "是否怕生冷或不耐寒凉",
            options = coldOptions,
            selectedOption = coldSelected,
            onOptionSelected = onColdCallback
        )
    }
}
