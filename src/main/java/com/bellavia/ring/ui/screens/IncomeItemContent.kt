/*
 * Maps a lazy list index to its income record and draws that record's row; the index must fall
 * within items.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bellavia.ring.data.IncomeRecord

class IncomeItemContent(
    private val items: List<IncomeRecord>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val record = items[index]
        IncomeRecordRow(record = record)
    }
}
