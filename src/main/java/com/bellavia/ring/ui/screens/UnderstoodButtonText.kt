/*
 * Bold acknowledgement label 我知道了 (got it) in tcmPrimary; it is internal and RowScope-bound, so
 * callers use it inside row content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

@Composable
internal fun RowScope.UnderstoodButtonText(){
    Text("我知道了", color = tcmPrimary, fontWeight = FontWeight.Bold)
}
