/*
 * Turns an item-based key function into an index-based one by reading the entry at that index.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.JournalEntry

internal class JournalItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<JournalEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
