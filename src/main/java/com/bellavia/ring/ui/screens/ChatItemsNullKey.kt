/*
 * A private function object that returns null for any argument.
 */
package com.bellavia.ring.ui.screens

private object ChatItemsNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
