/*
 * A key function that returns null for every item it is given.
 */
package com.bellavia.ring.ui.screens

internal object JournalItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
