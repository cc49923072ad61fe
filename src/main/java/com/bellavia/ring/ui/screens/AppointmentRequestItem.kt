/*
 * Draws the appointment request at a given list index, then a 10 dp gap. Accept and reject each
 * launch a coroutine in coroutineScope. It calls AppointmentActionCopy with the token, the
 * request's appointmentId and the action word. It then calls AppointmentRequestDelegate with the
 * token and the shared request-list state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of one row in the appointment request list.
class AppointmentRequestItem(
    private val items: List<AppointmentRequest>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val appointmentRequestsDelegate: MutableState<List<AppointmentRequest>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ): Unit {
        // An index outside items throws here, before the row is drawn.
        val request = items[index]
        AppointmentRequestRow(
            request,
            {
                coroutineScope.launch {
                    // Both calls share one coroutine, so the second starts only after the first
                    // returns, and is skipped if the first throws.
                    AppointmentActionCopy(token, request.appointmentId, "accept")
                    AppointmentRequestDelegate(token, appointmentRequestsDelegate)
                }
            },
            {
                coroutineScope.launch {
                    AppointmentActionCopy(token, request.appointmentId, "reject")
                    AppointmentRequestDelegate(token, appointmentRequestsDelegate)
                }
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
}
