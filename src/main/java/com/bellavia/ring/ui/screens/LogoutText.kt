/*
 * Logout heading 退出登录 in Black weight, like the other screen titles here.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun LogoutText(){
    Text("退出登录", fontWeight = FontWeight.Black)
}
