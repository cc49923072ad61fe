/*
 * Shows mockStatus as small padded text in statusColor. The caller supplies both the text and the
 * color, and this class does no mapping or formatting of its own.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OrganSystemCardStatusText(private val mockStatus: String, private val statusColor: Color) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.Text(modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 2.dp), text = mockStatus, color = statusColor, fontSize = 11.sp)
    }
}
