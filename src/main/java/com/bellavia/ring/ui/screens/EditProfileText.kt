/*
 * Bold heading reading 编辑个人信息 (edit personal information), private to this file.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun EditProfileText(){
    Text("编辑个人信息", fontWeight = FontWeight.Bold)
}
