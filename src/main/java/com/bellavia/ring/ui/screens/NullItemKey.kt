package com.bellavia.ring.ui.screens

private object NullItemKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever item or index it is given.
     */
    override fun invoke(index: Any?): Any? = null
}
