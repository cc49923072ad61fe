package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.TcmTextPrimary

/**
 * Title of the doctor's user list.
 */
internal val doctorListTitle: @Composable () -> Unit = {
    Text(
        text = "用户与咨询",
        color = TcmTextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}
