package com.bellavia.ring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellavia.ring.data.ChatMessage

private class ChatItemContent(
    private val items: List<Any?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ChatMessage; anything else, null included, fails the cast.
        ChatBubble(items[index] as ChatMessage)
    }
}
