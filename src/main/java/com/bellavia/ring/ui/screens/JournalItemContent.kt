/*
 * Renders one journal list row by index: it looks up the entry in the captured list, shows that
 * entry's animated content inside an AnimatedVisibility that fades and expands in and fades and
 * shrinks out, then adds a fixed gap below.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.JournalEntry

internal class JournalItemContent(
    private val items: List<JournalEntry>,
    private val history: MutableState<List<JournalEntry>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, which is the list captured at construction and not the
        // current history value.
        val entry = items[index]
        AnimatedVisibility(
            visible = true,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            with(JournalEntryAnimatedContent(entry, history)) { Content() }
        }
        Spacer(Modifier.height(10.dp))
    }
}
