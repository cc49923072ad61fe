/*
 * Shows three equal-width stat cards, each counting the records of one income type from a shared
 * mutable list. Reading records.value while composing ties these counts to that state, so
 * replacing the list recounts all three. Records of any other type appear in no card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.IncomeRecord
import com.bellavia.ring.data.IncomeType

// Summary row counting the records of each income type.
internal class DoctorIncomeStatsRow(
    val records: MutableState<List<IncomeRecord>>
) {
    /**
     * Declared on LazyItemScope so it can be invoked as a lazy list item body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each count scans the whole list, and an empty list shows zero on every card.
            val ringCount = records.value.count { it.type == IncomeType.RING_SALE }
            IncomeStatCard("💍", "指环提成", "${ringCount}笔", Modifier.weight(1f))
            val qaCount = records.value.count { it.type == IncomeType.QA_REWARD }
            IncomeStatCard("💬", "问答奖励", "${qaCount}笔", Modifier.weight(1f))
            val consultCount = records.value.count { it.type == IncomeType.CONSULTATION }
            IncomeStatCard("📋", "咨询收入", "${consultCount}笔", Modifier.weight(1f))
        }
    }
}
