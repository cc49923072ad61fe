/*
 * Draws the logout label 退出登录 in warningCoral, styled as a full-width, pill-shaped outlined button
 * with spaced bold lettering.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.warningCoral

@Composable
private fun LogoutButton(){
    Text(
        text = "退出登录",
        modifier = Modifier
            .border(1.dp, Color.White, RoundedCornerShape(24.dp))
            .padding(vertical = 16.dp)
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally),
        color = warningCoral,
        fontWeight = FontWeight.Black,
        letterSpacing = 2.sp,
        fontSize = 14.sp
    )
}
