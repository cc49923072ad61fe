/*
 * Draws a rounded, bordered row in the primary colour with a leading indicator, a label and a
 * trailing chevron. The row only reads openingDoctorChat. It shows a small spinner while the flag
 * is true and a person icon otherwise. transferToDoctor in this package sets such a flag back to
 * false when it finishes.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.primary

@Composable
internal fun AIAdvisorDoctorRow(openingDoctorChat: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .border(1.dp, primary.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Reading a MutableState here means any change to the flag recomposes the row, swapping
        // the spinner and the icon.
        if (openingDoctorChat.value) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Person, null, modifier = Modifier.size(16.dp), tint = primary)
        }
        // weight(1f) gives the label all the width left after the fixed-size icons, which pushes
        // the chevron to the end edge.
        Text("联系养护顾问", modifier = Modifier.weight(1f), color = primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = primary)
    }
}
