/*
 * Bold cancel label (取消); the RowScope receiver means it can only be called from row-scoped
 * content lambdas.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.CancelButtonText(){
    Text("取消", fontWeight = FontWeight.Bold)
}
