/*
 * Index-to-key function that returns null for every index it gets.
 */
package com.bellavia.ring.ui.screens

object NoItemKey : (Int) -> Any? {
    override fun invoke(item: Int): Any? = null
}
