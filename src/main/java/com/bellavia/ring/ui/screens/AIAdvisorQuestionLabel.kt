/*
 * Draws one question string as small bold text inside a thin outline; CircleShape on a
 * wider-than-tall element gives fully rounded, pill-like ends.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only the text; each invoke call renders it and keeps no state of its own.
 */
private class AIAdvisorQuestionLabel(
    private val question: String,
) {
    @Composable
    operator fun invoke() {
        // The border comes before padding, so the 12 by 8 dp inset sits inside the outline rather
        // than outside it.
        Text(
            text = question,
            modifier = Modifier
                .border(1.dp, Stone200, CircleShape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Slate500,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

}
