package com.bellavia.ring.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type: no item has one.
object AppointmentNullKey : Lambda<Any?>(1), Function1<AppointmentRequest, Any?> {
    /**
     * Every request maps to null, so all rows share one content type.
     */
    override operator fun invoke(it: AppointmentRequest): Any? = null
}
