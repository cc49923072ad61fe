/*
 * Shows a body summary's statusTag as a small semibold dark-green label with light padding.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.BodySummaryResponse

internal class BodySummaryStatusTag(private val bs: BodySummaryResponse) {
    @Composable
    operator fun invoke() {

                    // No background or shape is applied here, so the padding only spaces the text
                    // inside whatever container the caller places it in.
                    Text(
                        text = bs.statusTag,
                        modifier =
                            Modifier
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color(0xFF2C6E49),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )

    }
}
