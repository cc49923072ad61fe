/*
 * Turns a per-request key function into an index-based one, applying it to the request at that
 * position in items.
 */
package com.bellavia.ring.ui.screens

import kotlin.jvm.internal.Lambda

class AppointmentItemKey(
    private val key: Function1<AppointmentRequest, Any>,
    private val items: List<AppointmentRequest>
) : Lambda<Any>(1), Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
