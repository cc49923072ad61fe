/*
 * Turns an item-based content-type function into an index-based one by looking up the entry in
 * items.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.JournalEntry

internal class JournalItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<JournalEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
