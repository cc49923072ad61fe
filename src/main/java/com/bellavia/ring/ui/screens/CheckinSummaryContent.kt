/*
 * Renders a centered column summarising one month of check-ins: the month label, the number of
 * check-in days, and a percentage line when there are eligible days. The caller passes every value
 * already computed, so only the label lookup and the percent text are derived here.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
fun CheckinSummaryContent(
    monthLabels: List<String>,
    month: Int,
    checkinDays: Int,
    eligible: Int,
    fillRatio: Float,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // month is 1-based, so month 3 reads monthLabels[2]; a month of 0 or one past the list
        // size throws.
        Text(text = monthLabels[month - 1], color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(text = "$checkinDays 天", color = if (checkinDays > 0) tcmPrimary else tcmTextSecondary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (eligible > 0) {
            // toInt truncates, so a fillRatio of 0.666 shows 66%; the ratio is used as given and
            // is not recomputed from checkinDays and eligible.
            Text(text = "${(fillRatio * 100).toInt()}%", color = tcmTextSecondary, fontSize = 10.sp)
        }
    }
}
