/*
 * Builds the home screen as a single scrolling list of cards: a profile header, the current cycle
 * phase, reminders, a constitution summary, today's wellness count, a moonlight recommendation and
 * a quick-action button. Every text starts from MockData or AppState values, and two token-keyed
 * effects then overwrite the nickname, member level, constitution text and wellness count from the
 * backend. Cycle information is derived locally from the passed UserProfile through
 * CycleCalculator. Taps are not handled here: each card forwards to one of the caller's lambdas.
 * Small private composables supply the repeated label/value, header, reminder and button layouts.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.CycleCalculator
import com.bellavia.ring.data.CyclePhaseType
import com.bellavia.ring.data.MockData
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.reminderPeriodBg
import com.bellavia.ring.ui.theme.reminderPeriodText
import com.bellavia.ring.ui.theme.reminderWellnessBg
import com.bellavia.ring.ui.theme.reminderWellnessText
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import java.time.LocalDate

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun HomeScreen(
    onProfileClick: () -> Unit = {},
    userProfile: UserProfile = UserProfile(),
    token: String? = null,
    onWellnessClick: () -> Unit = {},
    onTcmClick: () -> Unit = {},
    onMoonlightClick: () -> Unit = {},
    onRecordClick: () -> Unit = {},
    onCycleClick: () -> Unit = {}
) {
    val reminders = MockData.wellnessReminders
    // Remembered without a key, so the date is read once per composition and stays stable as a key
    // of the wellness effect across recompositions.
    val today = remember { LocalDate.now() }
    // These start from MockData and are replaced field by field only when the profile response
    // carries a non-empty value.
    var nickname by remember { mutableStateOf(MockData.currentUser.name) }
    val moonPoints = AppState.moonPoints
    var memberLevel by remember { mutableStateOf(MockData.moonPoints.memberLevel) }
    var tcmPrimary by remember { mutableStateOf(MockData.tcmPattern.primary) }
    var tcmExplanation by remember { mutableStateOf(MockData.tcmPattern.explanation) }
    var tcmTodayPriority by remember { mutableStateOf(MockData.tcmPattern.todayPriority) }
    // Stays 0 until the wellness response arrives, and stays 0 if it fails.
    var wellnessDoneCount by remember { mutableIntStateOf(0) }

    // Refresh profile and constitution data once a token is available
    LaunchedEffect(token) {
        // With no token neither request is made, so the screen keeps showing the mock values.
        if (token == null) return@LaunchedEffect
        // This coroutine runs in the effect's own scope, so a token change cancels a request
        // already in flight before it can write its values.
        launch {
            try {
                val response = BackendApiClient.get("/api/user/profile", emptyMap(), token)
                if (response.code == 0 && response.data != null) {
                    // The response body is serialized with Gson and reparsed with org.json, so the
                    // opt accessors below can read it whatever object type data holds.
                    val data = JSONObject(Gson().toJson(response.data))
                    // optString yields an empty string for a missing key, so the takeIf check
                    // keeps the current value rather than blanking it; for example, a body without
                    // nickname leaves the mock name in place.
                    data.optString("nickname").takeIf { it.isNotEmpty() }?.let { nickname = it }
                    data.optString("memberLevel").takeIf { it.isNotEmpty() }?.let { memberLevel = it }
                    // Only primary and explanation are read from the nested tcmPattern object; a
                    // missing object leaves all three constitution texts unchanged.
                    data.optJSONObject("tcmPattern")?.let { pattern ->
                        pattern.optString("primary").takeIf { it.isNotEmpty() }?.let { tcmPrimary = it }
                        pattern.optString("explanation").takeIf { it.isNotEmpty() }?.let { tcmExplanation = it }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    // Count today's completed wellness tasks
    LaunchedEffect(token, today) {
        // Unlike the profile effect, the request runs directly in the effect's coroutine, which is
        // also cancelled when token or today changes.
        if (token == null) return@LaunchedEffect
        try {
            val response = BackendApiClient.get(
                "/api/wellness/tasks",
                mapOf("startDate" to today.toString(), "endDate" to today.toString()),
                token
            )
            if (response.code == 0 && response.data != null) {
                val byDate = JSONObject(Gson().toJson(response.data)).optJSONObject("byDate")
                // The array is looked up under today's ISO date string inside byDate.
                val tasks = byDate?.optJSONArray(today.toString())
                // The count is the array's length; for example, three entries give 3, and a
                // missing byDate or date key gives 0.
                wellnessDoneCount = tasks?.length() ?: 0
            }
        } catch (e: Exception) {
        }
    }

    // Recomputed only when a userProfile that is not equal to the previous one is passed in.
    val cycleInfo = remember(userProfile) { CycleCalculator.getCurrentCycleInfo(userProfile) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(tcmBackground),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item {
            // clickable comes before padding, so the whole padded row responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onProfileClick() }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = nickname, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = tcmTextPrimary)
                    Text(text = memberLevel, fontSize = 12.sp, color = tcmTextSecondary)
                }
                // The theme color is written out in full because the local tcmPrimary state
                // variable shadows the imported name here.
                Text(text = moonPoints.toString(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = com.bellavia.ring.ui.theme.tcmPrimary)
            }
        }
        item {
            // padding is applied before clickable, so the 20dp side margins do not respond to
            // taps.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clickable { onCycleClick() },
                shape = RoundedCornerShape(12.dp),
                color = tcmCardBg
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = cycleInfo.phase.label,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = phaseTextColor(cycleInfo.phase)
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The date shows only the month and day numbers, with no year.
                        StatusInfoItem("日期", "${today.monthValue}月${today.dayOfMonth}日", Modifier.weight(1f))
                        StatusInfoItem("周期第", "${cycleInfo.cycleDay}天", Modifier.weight(1f))
                    }
                }
            }
        }
        item { SectionHeader("今日提醒") }
        item {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reminders come straight from MockData and are not refreshed by either request.
                reminders.forEach { reminder ->
                    ReminderCard(reminder.type, reminder.content)
                }
            }
        }
        item { SectionHeader("体质调理") }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clickable { onTcmClick() },
                shape = RoundedCornerShape(12.dp),
                color = tcmCardBg
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Fully qualified for the same shadowing reason as the points text in the
                    // header.
                    Text(text = tcmPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = com.bellavia.ring.ui.theme.tcmPrimary)
                    Spacer(Modifier.height(6.dp))
                    Text(text = tcmExplanation, fontSize = 13.sp, color = tcmTextPrimary, lineHeight = 19.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(text = tcmTodayPriority, fontSize = 13.sp, color = tcmTextSecondary, lineHeight = 19.sp)
                }
            }
        }
        item { SectionHeader("今日养生") }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clickable { onWellnessClick() },
                shape = RoundedCornerShape(12.dp),
                color = tcmCardBg
            ) {
                // The caller's padding modifier becomes the inner Column's modifier, giving the
                // card its 16dp inset.
                StatusInfoItem("已完成", "$wellnessDoneCount", Modifier.padding(16.dp))
            }
        }
        item { SectionHeader("月光推荐") }
        item {
            Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                // The member level, which the profile request can replace, doubles as the card's
                // title text.
                MoonlightRecommendCard("🌙", "月光", memberLevel, onMoonlightClick)
            }
        }
        item { SectionHeader("快捷操作") }
        item {
            Row(modifier = Modifier.padding(horizontal = 20.dp)) {
                // weight(1f) is passed through the modifier parameter because ActionButton applies
                // it before its own clickable.
                ActionButton("记录", Icons.Outlined.Edit, onRecordClick, Modifier.weight(1f))
            }
        }
        // Adds to the list's 24dp bottom content padding, leaving extra room after the last card.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * The when has no else branch, so a new CyclePhaseType value fails to compile here until it is
 * given a color; both ovulation variants share one color.
 */
internal fun phaseTextColor(phase: CyclePhaseType): Color = when (phase) {
    CyclePhaseType.MENSTRUAL -> Color(0xFFB97A74)
    CyclePhaseType.FOLLICULAR -> Color(0xFFB8962E)
    CyclePhaseType.OVULATION, CyclePhaseType.PREDICTED_OVULATION -> Color(0xFF4A8B6A)
    CyclePhaseType.LUTEAL -> Color(0xFF7B5EA7)
}

@Composable
private fun StatusInfoItem(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, fontSize = 11.sp, color = tcmTextSecondary)
        Text(text = value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = tcmTextPrimary)
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 10.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = tcmTextPrimary
    )
}

@Composable
private fun ReminderCard(type: String, content: String) {
    // The substring checks run in order and the first match wins, so a type containing both
    // keywords gets the period colors; any other type falls back to the theme's primary palette.
    val (bg, textColor, borderColor) = when {
        type.contains("经期") -> Triple(reminderPeriodBg, reminderPeriodText, reminderPeriodBg)
        type.contains("养生") -> Triple(reminderWellnessBg, reminderWellnessText, reminderWellnessBg)
        else -> Triple(tcmPrimaryLight, tcmPrimary, tcmDivider)
    }
    // The card uses the chosen background at half alpha, while the type tag inside uses it at full
    // strength, so the tag stands out.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bg.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Surface(shape = RoundedCornerShape(6.dp), color = bg) {
                Text(
                    text = type,
                    fontSize = 11.sp,
                    color = textColor,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the content take the space left after the tag and wrap within it.
            Text(
                text = content,
                fontSize = 13.sp,
                color = tcmTextPrimary,
                lineHeight = 19.sp,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
internal fun MoonlightRecommendCard(emoji: String, label: String, title: String, onClick: () -> Unit = {}) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = tcmCardBg
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = emoji, fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, fontSize = 11.sp, color = tcmTextSecondary)
                Text(text = title, fontSize = 14.sp, color = tcmTextPrimary, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
            }
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tcmTextSecondary
            )
        }
    }
}

@Composable
internal fun ActionButton(text: String, icon: ImageVector, onClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = tcmCardBg,
        border = BorderStroke(1.dp, tcmDivider)
    ) {
        // fillMaxWidth plus Center arrangement keeps the icon and label centered in however wide
        // the caller makes the button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tcmPrimary)
            Spacer(Modifier.width(6.dp))
            Text(text, fontSize = 13.sp, color = tcmTextPrimary, fontWeight = FontWeight.Medium)
        }
    }
}
