package com.bellavia.ring.ui.screens

/** Maps an index to the key of the item at that index. */
class ChatItemsKeyed(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Only the item reaches key, never its index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
