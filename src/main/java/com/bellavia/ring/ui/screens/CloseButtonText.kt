/*
 * Bold close label (关闭) in the theme's tcmPrimary color; being internal, other files in this
 * module can call it from any RowScope content.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.ui.theme.tcmPrimary

@Composable
internal fun RowScope.CloseButtonText(){
    Text("关闭", color = tcmPrimary, fontWeight = FontWeight.Bold)
}
