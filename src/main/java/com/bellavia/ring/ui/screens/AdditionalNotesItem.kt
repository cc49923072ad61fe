/*
 * Puts the notes field inside a QuestionCard as one lazy-list item, sharing the caller's state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AdditionalNotesItem(additionalNotes: MutableState<String>) {
    QuestionCard {
        AdditionalNotesCardContent(additionalNotes)
    }
}
