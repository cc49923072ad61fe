package com.bellavia.ring.ui.screens

// Default item key: always null, so the lazy list keys items by position.
object NullItemKey : (Any?) -> Void? {
    /**
     * With a Void? return type, null is the only value this can return.
     */
    override fun invoke(item: Any?): Void? = null
}
