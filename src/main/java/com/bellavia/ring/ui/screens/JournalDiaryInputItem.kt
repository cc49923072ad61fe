/*
 * Renders a free-form diary text box as one lazy-list item, bound both ways to a
 * MutableState<String> that the caller owns. Each keystroke writes the new text into diaryText.
 * Because the box reads diaryText.value while composing, it recomposes on every change, which
 * shows or hides the placeholder as the text empties or fills. Content is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item block.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.InkColor
import com.bellavia.ring.ui.theme.NewPrimary

internal class JournalDiaryInputItem(private val diaryText: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SectionLabel("自由日记")
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.85f))
                    .padding(18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Placeholder shown while the field is empty
                if (diaryText.value.isEmpty()) {
                    // Drawn first inside the same TopStart Box, so the text field stacks on top of
                    // it and the faint hint sits where the cursor starts.
                    Text(
                        "记录下此刻的想法...",
                        color = InkColor.copy(alpha = 0.2f),
                        fontSize = 14.sp
                    )
                }
                // BasicTextField has no built-in decoration or placeholder; the 120dp minimum
                // height keeps the box tall when empty, and it still grows as more lines are
                // typed.
                BasicTextField(
                    value = diaryText.value,
                    onValueChange = { diaryText.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    textStyle = TextStyle(
                        color = InkColor.copy(alpha = 0.8f),
                        fontSize = 14.sp,
                        lineHeight = 22.sp
                    ),
                    cursorBrush = SolidColor(NewPrimary)
                )
            }
        }
        // The spacer sits outside the Column, so this 16dp gap falls below the padded card rather
        // than joining the Column's 8dp spacing.
        Spacer(Modifier.height(16.dp))
    }
}
