/*
 * Renders a plain label reading 头像链接（URL） (avatar link, URL), private to this file.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun AvatarUrlLabel(){
    Text("头像链接（URL）")
}
