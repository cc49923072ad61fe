/*
 * Confirmation prompt 确定要退出登录吗？ (confirm logging out?) at 14sp.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun LogoutConfirmText(){
    Text("确定要退出登录吗？", fontSize = 14.sp)
}
