/*
 * Shows the syndrome explanation in secondary colour at 14 sp with a 20 sp line height; callers
 * must compose it only while the state is non-null, because the !! throws otherwise.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
internal fun SyndromeExplainTextContent(
    syndromeExplainText: MutableState<String?>,
) {
    Text(
        text = syndromeExplainText.value!!,
        color = tcmTextSecondary,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}
