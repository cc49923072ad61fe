/*
 * Maps a list index to the content type computed from that item.
 */
package com.bellavia.ring.ui.screens

private class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
