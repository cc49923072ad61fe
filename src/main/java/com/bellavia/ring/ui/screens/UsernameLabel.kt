/*
 * Plain label reading 用户名 (username), private to this file.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun UsernameLabel(){
    Text("用户名")
}
