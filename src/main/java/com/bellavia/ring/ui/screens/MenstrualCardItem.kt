/*
 * Shows the menstrual section as one lazy-list card. It has three single-choice fields, each with
 * an empty-string first option, and one multi-choice field. Every field writes straight back into
 * a caller-owned MutableState, so the caller keeps all answers for saving. The multi-choice
 * handler copies the current set, changes the copy and assigns it back.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextPrimary

@Composable
internal fun LazyItemScope.MenstrualCardItem(menstrualFlow: MutableState<String>, menstrualColor: MutableState<String>, bloodClot: MutableState<String>, premenstrualSymptoms: MutableState<Set<String>>) {
    QuestionCard {
        Text("女性经期问题", color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        QuestionSelectField(
            label = "", question = "月经量",
            options = listOf("", "少量", "中等", "量多"),
            value = menstrualFlow.value, onValueChange = { menstrualFlow.value = it }
        )
        Spacer(Modifier.height(4.dp))
        QuestionSelectField(
            label = "", question = "经血颜色",
            options = listOf("", "暗红色", "鲜红色", "淡红色", "黑色"),
            value = menstrualColor.value, onValueChange = { menstrualColor.value = it }
        )
        Spacer(Modifier.height(4.dp))
        QuestionSelectField(
            label = "", question = "是否有血块",
            options = listOf("", "有", "无"),
            value = bloodClot.value, onValueChange = { bloodClot.value = it }
        )
        Spacer(Modifier.height(4.dp))
        QuestionMultiSelectField(
            label = "", question = "经前症状",
            options = listOf("乳房胀痛", "腰酸等", "无特殊症状"),
            selectedValues = premenstrualSymptoms.value
        ) { newValue ->
            val current = premenstrualSymptoms.value.toMutableSet()
            // "无特殊症状" excludes every other choice
            if (newValue == "无特殊症状") {
                // The exclusive option cannot be toggled off here. Picking it always leaves
                // exactly that one entry, even if it was already selected.
                current.clear()
                current.add(newValue)
            } else {
                // Any ordinary pick drops the exclusive option first. For example, a set holding
                // only the exclusive option plus a tap on the first symptom becomes just that
                // symptom.
                current.remove("无特殊症状")
                // Tapping a symptom that is already chosen removes it, so the set can end up
                // empty.
                if (current.contains(newValue)) current.remove(newValue) else current.add(newValue)
            }
            // The copy made by toMutableSet is assigned as the new value, and the previous set
            // object is left unchanged.
            premenstrualSymptoms.value = current
        }
    }
}
