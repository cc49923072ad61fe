/*
 * Draws the inbox item at a given list index, then a 10 dp gap. Its open callback copies the
 * item's consultationId and patientName into the two shared states. The callback is remembered
 * with the item as key, so recompositions reuse it until a different item sits at this index.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of one row in the consultation inbox.
class InboxItemContent(
    private val items: List<InboxItem>,
    private val chatConsultIdDelegate: MutableState<String?>,
    private val chatPatientNameDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ): Unit {
        // An index outside items throws here, before the row is drawn.
        val item = items[index]
        // Opening a row selects its consultation for the chat view.
        val onOpen = remember(item) {
            {
                chatConsultIdDelegate.value = item.consultationId
                chatPatientNameDelegate.value = item.patientName
            }
        }
        ConsultationRow(
            item,
            onOpen
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
}
