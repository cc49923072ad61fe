/*
 * Shows the encyclopedia tab's title, taken from the tab enum's label, above a fixed subtitle,
 * both kept below the status bar.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/** 广记页顶部标题。 */
@Composable
internal fun EncyclopediaHeader() {
    // statusBarsPadding keeps the text below the system status bar, and the 20dp/16dp padding is
    // added inside that inset.
    Column(modifier = Modifier.statusBarsPadding().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text(AppTab.ENCYCLOPEDIA.label, color = tcmTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("中医养生知识，按卷查阅", color = tcmTextSecondary, fontSize = 13.sp)
    }
}
