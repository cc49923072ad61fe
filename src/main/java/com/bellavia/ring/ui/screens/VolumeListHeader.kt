/*
 * Draws the fixed volume-list subheading in tcmTextSecondary at 13sp, inset 20dp on each side with
 * 8dp below to separate it from the list that follows.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 卷目列表的小标题。 */
@Composable
internal fun VolumeListHeader() {
    Text(
        "卷目",
        color = tcmTextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
    )
}
