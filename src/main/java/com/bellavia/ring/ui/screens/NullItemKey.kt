package com.bellavia.ring.ui.screens

// Default item key: always null, so the lazy list keys items by position.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever item or index it is given.
     */
    override fun invoke(index: Any?): Any? = null
}
