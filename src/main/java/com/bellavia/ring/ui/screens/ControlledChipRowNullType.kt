/*
 * Content-type function that returns null for any item given.
 */
package com.bellavia.ring.ui.screens

object ControlledChipRowNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
