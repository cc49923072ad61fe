package com.bellavia.ring.sdk

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Completion callback for the silent history sync wait: resumes the
 * waiting coroutine if it is still active.
 */
internal class SilentHistorySyncCallback(
    private val cont: CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() {
        // A late or repeated invoke after resume or cancellation is ignored instead of throwing.
        if (cont.isActive) cont.resume(Unit)
    }
}
