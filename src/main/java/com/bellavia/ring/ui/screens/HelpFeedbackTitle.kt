/*
 * Title reading 帮助与反馈 (help and feedback) in the heaviest weight, FontWeight.Black.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun HelpFeedbackTitle(){
    Text("帮助与反馈", fontWeight = FontWeight.Black)
}
