package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.ui.theme.TcmTextPrimary

@Composable
fun WellnessScreen(
    token: String?,
    profile: UserProfile,
    onOpenProfile: () -> Unit
) {
    Text(
        AppTab.WELLNESS.label,
        color = TcmTextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp)
    )
}
