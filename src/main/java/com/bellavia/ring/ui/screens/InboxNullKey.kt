package com.bellavia.ring.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type: no item has one.
object InboxNullKey : Lambda<Any?>(1), Function1<InboxItem, Any?> {
    /**
     * Every inbox item maps to null, so all rows share one content type.
     */
    override operator fun invoke(it: InboxItem): Any? = null
}
