/*
 * Maps a list index to the content type of that label.
 */
package com.bellavia.ring.ui.screens

class ChipRowTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
