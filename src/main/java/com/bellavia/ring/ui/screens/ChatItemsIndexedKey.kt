/*
 * Maps a list index to a key built from that index and item.
 */
package com.bellavia.ring.ui.screens

internal class ChatItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<PatientChatMsg>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
