/*
 * Shows one journal entry card inside an animated visibility scope, and wires its delete action to
 * the shared history list.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bellavia.ring.data.JournalEntry

internal class JournalEntryAnimatedContent(
    private val entry: JournalEntry,
    private val history: MutableState<List<JournalEntry>>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        JournalEntryCard(
            entry = entry,
            onDelete = remember(entry) { { history.value = history.value.filter { it.id != entry.id } } }
        )
    }
}
