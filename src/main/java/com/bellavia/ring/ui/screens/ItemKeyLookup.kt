/*
 * Maps a list index to the key computed from that element.
 */
package com.bellavia.ring.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])

}
