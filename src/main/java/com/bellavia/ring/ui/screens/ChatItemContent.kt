/*
 * Builds a lazy-list item renderer that casts each entry to ChatMessage for ChatBubble; any other
 * entry type throws.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellavia.ring.data.ChatMessage

internal fun ChatItemContent(
    items: List<Any?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ChatBubble(items[index] as ChatMessage)
}
