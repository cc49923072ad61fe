/*
 * Shows a dashboard for a doctor account: one coroutine fetches five values from the backend, and
 * a scrolling column of cards, stat tiles, banners and action grids displays them. The path runs
 * from the LaunchedEffect into five remembered state holders, which the LazyColumn reads, so each
 * successful response recomposes only the items that use that value. Each request has its own
 * try/catch, so a failed or rejected call leaves its value at the default and the later requests
 * still run. The private composables below only render what they are given and hold no state of
 * their own.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmAccent
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * With a null token nothing is fetched and every tile shows its default. onSwitchRole is used only
 * by the header's switch chip. The counters live in remember, so they survive recomposition but
 * reset to their defaults when this screen leaves and re-enters composition.
 */
@Composable
fun DoctorDashboardScreen(
    token: String? = null,
    onSwitchRole: () -> Unit
) {
    // These defaults stay on screen until a response replaces them, and stay for good if a request
    // fails or returns a non-zero code.
    var consultCount by remember { mutableIntStateOf(0) }
    var pendingContractCount by remember { mutableIntStateOf(0) }
    var pendingAppointmentCount by remember { mutableIntStateOf(0) }
    var mySerialNumber by remember { mutableStateOf("") }
    var monthlyIncome by remember { mutableIntStateOf(0) }

    // The effect is keyed on the token, so a new token cancels this block and runs all five
    // requests again. The requests run one after another in the written order, so a slow inbox
    // call delays every value below it.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        try {
            // Only one item is requested because the count comes from the response's "total"
            // field, not from the length of the page.
            val resp = BackendApiClient.get("/api/doctor/inbox", mapOf("limit" to "1"), token)
            if (resp.code == 0 && resp.data != null) {
                // resp.data is serialized back to JSON with Gson and parsed with org.json, so
                // optInt and optJSONArray can read fields whatever runtime type the client
                // produced. This repeats in each block below.
                val obj = org.json.JSONObject(com.google.gson.Gson().toJson(resp.data))
                consultCount = obj.optInt("total", 0)
            }
        } catch (e: Exception) {}

        // Load pending contract requests for banner
        try {
            val resp = BackendApiClient.get("/api/doctor/contracts/requests", emptyMap(), token)
            if (resp.code == 0 && resp.data != null) {
                val obj = org.json.JSONObject(com.google.gson.Gson().toJson(resp.data))
                val list = obj.optJSONArray("list")
                // The count is simply the length of the returned list, with no status filter or
                // paging on the client. A list of 3 gives 3, which also makes the contract banner
                // appear. A missing "list" gives 0.
                pendingContractCount = list?.length() ?: 0
            }
        } catch (e: Exception) {}

        // Load pending appointment requests for banner
        try {
            val resp = BackendApiClient.get("/api/doctor/appointments", emptyMap(), token)
            if (resp.code == 0 && resp.data != null) {
                val obj = org.json.JSONObject(com.google.gson.Gson().toJson(resp.data))
                val list = obj.optJSONArray("list")
                // Every entry in the returned list is counted. An absent list yields 0 and hides
                // the appointment banner.
                pendingAppointmentCount = list?.length() ?: 0
            }
        } catch (e: Exception) {}

        // Load doctor serial number
        try {
            val resp = BackendApiClient.get("/api/doctor/my-profile", emptyMap(), token)
            if (resp.code == 0 && resp.data != null) {
                val obj = org.json.JSONObject(com.google.gson.Gson().toJson(resp.data))
                // The empty fallback is what SerialNumberCard checks, so a missing field hides the
                // card entirely.
                mySerialNumber = obj.optString("serialNumber", "")
            }
        } catch (e: Exception) {}

        // Load doctor income
        try {
            val resp = BackendApiClient.get("/api/doctor/income", emptyMap(), token)
            if (resp.code == 0 && resp.data != null) {
                val obj = org.json.JSONObject(com.google.gson.Gson().toJson(resp.data))
                // optInt coerces numbers and numeric strings, dropping any fraction, so a
                // totalIncome of 1234.5 is shown as ¥1234.
                monthlyIncome = obj.optInt("totalIncome", 0)
            }
        } catch (e: Exception) {}
    }

    // Items have no keys and their count varies from six to eight, depending on whether the two
    // banners are present. The serial item is always added even when it draws nothing.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item { DoctorHeader(onSwitchRole = onSwitchRole) }
        item {
            // Doctor serial number card
            SerialNumberCard(mySerialNumber)
        }
        item {
            // Income card
            IncomeCard(monthlyIncome)
        }
        item {
            StatsSection(
                consultCount = consultCount,
                contractCount = pendingContractCount,
                appointmentCount = pendingAppointmentCount
            )
        }
        // A count of 0 adds no item at all, not an empty banner.
        if (pendingContractCount > 0) {
            item {
                // Alert banner for pending contract requests
                PendingContractBanner(pendingContractCount)
            }
        }
        if (pendingAppointmentCount > 0) {
            item {
                // Alert banner for pending appointment requests
                PendingAppointmentBanner(pendingAppointmentCount)
            }
        }
        item { QuickActionsSection() }
        item { ManagementSection() }
    }
}

// ==================== Reusable Components ====================

@Composable
private fun DashSectionHeader(title: String, count: Int = -1) {
    // The badge appears only for a positive count. With count 3 it shows "3" beside the title,
    // while 0 or the default -1 shows the title alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = tcmTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (count > 0) {
            Spacer(Modifier.width(8.dp))
            Surface(shape = CircleShape, color = tcmAccent) {
                Text(
                    text = count.toString(),
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The caller supplies the width through modifier (weight in StatsSection). The icon has a null
 * contentDescription, so screen readers get only the value and label text.
 */
@Composable
private fun DashStatCard(
    icon: ImageVector,
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = tcmCardBg
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                icon, contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = tcmPrimary
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = value,
                color = tcmTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = label,
                color = tcmTextSecondary,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * The caller's modifier is extended with clickable, so the weight passed in still sets the card's
 * width.
 */
@Composable
private fun QuickActionCard(
    emoji: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.clickable { },
        shape = RoundedCornerShape(12.dp),
        color = tcmCardBg
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(emoji, fontSize = 22.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                text = label,
                color = tcmTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The title column takes weight(1f), which pushes the switch chip to the right edge. Tapping the
 * chip invokes onSwitchRole.
 */
@Composable
private fun DoctorHeader(onSwitchRole: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("顾问工作台", color = tcmTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("今日咨询与签约一览", color = tcmTextSecondary, fontSize = 12.sp)
        }
        Surface(
            modifier = Modifier.clickable(onClick = onSwitchRole),
            shape = RoundedCornerShape(16.dp),
            color = tcmCardBg
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.SwapHoriz, contentDescription = null, modifier = Modifier.size(16.dp), tint = tcmPrimary)
                Spacer(Modifier.width(4.dp))
                Text("切换身份", color = tcmPrimary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Returning before any layout means the LazyColumn item takes no space while the serial is loading
 * or after the profile request fails.
 */
@Composable
private fun SerialNumberCard(mySerialNumber: String) {
    // 序列号尚未加载时不显示名片
    if (mySerialNumber.isEmpty()) return
    // Keyed on the serial, so a new content object and its state holder are built only when the
    // serial string changes.
    val content = remember(mySerialNumber) { SerialNumberCardContent(mutableStateOf(mySerialNumber)) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = tcmCardBg
    ) {
        // with(content) makes content the receiver, so its invoke() runs inside this Column's
        // content lambda.
        Column { with(content) { invoke() } }
    }
}

/**
 * Always shown. It reads ¥0 until income loads, and the integer is printed without grouping, so
 * 12500 appears as ¥12500.
 */
@Composable
private fun IncomeCard(monthlyIncome: Int) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = tcmPrimary
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("本月收入", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text("¥$monthlyIncome", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The three tiles split the row equally through weight(1f), with 10dp gaps between them. The
 * counts are turned into strings here.
 */
@Composable
private fun StatsSection(consultCount: Int, contractCount: Int, appointmentCount: Int) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        DashSectionHeader("数据概览")
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            DashStatCard(Icons.Outlined.ChatBubbleOutline, "$consultCount", "咨询", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            DashStatCard(Icons.Outlined.Assignment, "$contractCount", "待签约", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            DashStatCard(Icons.Outlined.EventNote, "$appointmentCount", "待预约", Modifier.weight(1f))
        }
    }
}

/**
 * Both banner wrappers share this look, an accent-coloured text on the accent colour at 12%
 * opacity.
 */
@Composable
private fun PendingBanner(text: String) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = tcmAccent.copy(alpha = 0.12f)
    ) {
        Text(text, modifier = Modifier.padding(14.dp), color = tcmAccent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Only the count varies, and it is interpolated into a fixed message. The caller shows this only
 * when the count is positive.
 */
@Composable
private fun PendingContractBanner(count: Int) = PendingBanner("您有 $count 个签约申请待处理，请在「用户」页确认")

@Composable
private fun PendingAppointmentBanner(count: Int) = PendingBanner("您有 $count 个预约申请待处理，请在「用户」页确认")

/**
 * Three equal-weight cards in one row, laid out the same way as StatsSection.
 */
@Composable
private fun QuickActionsSection() {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        DashSectionHeader("快捷操作")
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            QuickActionCard("💬", "回复咨询", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            QuickActionCard("📝", "调整参考", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            QuickActionCard("📅", "预约排班", Modifier.weight(1f))
        }
    }
}

/**
 * Two weighted cards, so each takes half the row width minus the 10dp gap.
 */
@Composable
private fun ManagementSection() {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        DashSectionHeader("管理")
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            QuickActionCard("👥", "用户档案", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            QuickActionCard("💰", "收益明细", Modifier.weight(1f))
        }
    }
}
