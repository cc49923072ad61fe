/*
 * Turns a per-label key function into a lookup by list index.
 */
package com.bellavia.ring.ui.screens

class ChipRowKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
