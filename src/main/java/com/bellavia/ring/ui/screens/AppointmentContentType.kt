/*
 * Turns a per-request content-type function into an index-based one, reading the request at that
 * position in items.
 */
package com.bellavia.ring.ui.screens

import kotlin.jvm.internal.Lambda

class AppointmentContentType(
    private val contentType: Function1<AppointmentRequest, Any?>,
    private val items: List<AppointmentRequest>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
