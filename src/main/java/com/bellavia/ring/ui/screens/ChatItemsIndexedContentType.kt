package com.bellavia.ring.ui.screens

/** Default content type: the item is looked up but no type is given. */
internal class ChatItemsIndexedContentType(
    private val items: List<PatientChatMsg>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its value is dropped.
        items[index]
        return null
    }
}
