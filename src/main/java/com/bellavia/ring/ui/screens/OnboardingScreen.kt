package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.ui.theme.TcmBackground
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmTextPrimary
import com.bellavia.ring.ui.theme.TcmTextSecondary
import kotlinx.coroutines.launch
import java.time.LocalDate

/** 新用户首次登录：填写出生年份与经期信息，保存到 /api/user/profile 后进入主页。 */
@Composable
fun OnboardingScreen(token: String?, onComplete: (UserProfile) -> Unit) {
    val defaults = remember { UserProfile() }
    val today = remember { LocalDate.now() }
    val birthYear = remember { mutableStateOf(defaults.birthYear) }
    val lastPeriod = remember { mutableStateOf(defaults.lastPeriodDate) }
    val periodLength = remember { mutableStateOf(defaults.periodLength) }
    val cycleLength = remember { mutableStateOf(defaults.cycleLength) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TcmBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Text("完善基础信息", color = TcmTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("用于经期预测与健康分析", color = TcmTextSecondary, fontSize = 13.sp)
        ProfileQuestion(label = "出生年份") { BirthYearStepper(birthYear)() }
        ProfileQuestion(label = "最近一次月经日期") { LastPeriodPicker(today, lastPeriod)() }
        ProfileQuestion(label = "经期持续天数") { PeriodLengthStepper(periodLength)() }
        ProfileQuestion(label = "月经周期（两次月经间隔）") { CycleLengthStepper(cycleLength)() }
        Button(
            onClick = {
                scope.launch {
                    saveOnboardingProfile(
                        token = token,
                        lastPeriod = lastPeriod.value,
                        onComplete = onComplete,
                        profile = UserProfile(birthYear.value, lastPeriod.value, periodLength.value, cycleLength.value),
                        isSaving = isSaving,
                        birthYear = birthYear,
                        periodLength = periodLength,
                        cycleLength = cycleLength
                    )
                }
            },
            enabled = !isSaving.value,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TcmPrimary)
        ) {
            Text(if (isSaving.value) "保存中..." else "开始使用", fontWeight = FontWeight.SemiBold)
        }
    }
}
