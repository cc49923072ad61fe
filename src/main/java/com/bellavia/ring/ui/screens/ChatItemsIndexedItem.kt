/*
 * Supplies lazy-list item content that draws the message at an index as a ChatBubble.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatItemsIndexedItem(
    private val items: List<PatientChatMsg>,
    private val chatMyUserId: MutableState<String?>,
) {
    /**
     * chatMyUserId.value is read during composition, so changing it re-marks own bubbles; only an
     * exact "summary" messageType sets the third flag.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val msg = items[index]
        ChatBubble(
            msg.content,
            msg.senderId == chatMyUserId.value,
            msg.messageType == "summary",
        )
    }
}
