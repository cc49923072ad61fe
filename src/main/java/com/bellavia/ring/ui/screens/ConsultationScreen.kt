/*
 * Builds the 知己录 screen. A period switcher drives one effect that reads 62 days of local ring
 * data, shows metrics and a wellness review from it at once, then lets API callbacks rebuild them
 * with server stats and fill the organ radar. Peer following, a peer's body-mind dialog, the AI
 * advisor and the handoff to a human advisor chat are overlays stacked in the outer Box after the
 * scrolling column. All state lives in remember holders here, and is passed down as MutableState
 * objects where child panels must write back.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.PeerConnection
import com.bellavia.ring.data.WellnessTask
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextPrimary
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 知己录：养护回顾、身体指标、脏腑趋势、点对点关注、AI 顾问与联系养护顾问 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsultationScreen(
    token: String?,
    onOpenDoctorChat: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Changing period restarts both LaunchedEffects below, so every card reloads for the new
    // range.
    var period by remember { mutableStateOf(ZhijiPeriod.WEEK) }
    // Local rows are kept after the read so the API metrics callback can merge them with server
    // stats without another query.
    var historical by remember { mutableStateOf(emptyList<DailyHealthDataEntity>()) }
    var metrics by remember { mutableStateOf(emptyList<ZhijiMetric>()) }
    // Null until the first effect's local pass sets it; the review card is not composed while it
    // is null.
    var wellness by remember { mutableStateOf<WellnessReviewData?>(null) }
    // Null means no organ data from the API yet; buildOrganData and hasRealTcmOrganData both
    // receive this nullable list.
    var organs by remember { mutableStateOf<List<OrganRadarData>?>(null) }
    var showAdvisor by remember { mutableStateOf(false) }
    var showMetricsHint by remember { mutableStateOf(false) }
    var showOrganHint by remember { mutableStateOf(false) }
    var showPeers by remember { mutableStateOf(false) }
    // These are plain MutableState holders rather than delegated vars because child composables
    // and transferToDoctor need the holder itself to write back.
    val openingDoctorChat = remember { mutableStateOf(false) }
    // 点对点关注面板的状态
    val peerTab = remember { mutableIntStateOf(0) }
    val showAddSection = remember { mutableStateOf(false) }
    val phoneInput = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val sendResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val unfollowingId = remember { mutableStateOf<String?>(null) }
    // The peer whose body-mind dialog is open; the peer sheet receives this holder and can set it,
    // and clearing it closes the dialog.
    val bodyMindConn = remember { mutableStateOf<PeerConnection?>(null) }
    val respondingId = remember { mutableStateOf<Int?>(null) }
    // Null means loading; the second effect resets it before each fetch so a previous peer's data
    // never shows under a new name.
    var bodyMind by remember { mutableStateOf<ZhijiPeerDataEngine.PeerBodyMindResult?>(null) }

    // Keyed on token and period: a change cancels the running load and starts over from the
    // database read.
    LaunchedEffect(token, period) {
        val today = LocalDate.now()
        // Looks back 62 days from the local start of that day, converted to epoch millis in the
        // device zone; from the 70th day of a year the query starts at midnight of day 8.
        val since = today.minusDays(62)
        // Only the database read runs on Dispatchers.IO; the rest of the effect continues on the
        // composition's dispatcher.
        historical = withContext(Dispatchers.IO) {
            RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
                .getSince(since.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())
        }
        // Local-only pass with null server stats, so metrics and review appear before the network
        // answers.
        metrics = ZhijiDataEngine.buildAllMetrics(period, historical, null)
        wellness = ZhijiDataEngine.buildWellnessReview(period, today, null)
        // Each callback rebuilds from the same period, historical list and today captured above,
        // replacing the local-only values as server data arrives.
        ZhijiDataEngine.loadStatsFromAPI(
            token, period,
            onMetrics = { metrics = ZhijiDataEngine.buildAllMetrics(period, historical, it) },
            onWellness = { wellness = ZhijiDataEngine.buildWellnessReview(period, today, it) },
            onOrgans = { organs = it },
            hydrateWellness = true,
        )
        // The peer fetch starts only after loadStatsFromAPI has returned.
        AppState.fetchPeerData(token)
    }
    // Re-runs when another peer is picked or the period changes, so the dialog follows the main
    // period switcher.
    LaunchedEffect(bodyMindConn.value, period) {
        val conn = bodyMindConn.value ?: return@LaunchedEffect
        // Clearing first makes the dialog show the loading text while the new request is in
        // flight.
        bodyMind = null
        // Without a token the effect stops here and bodyMind stays null.
        bodyMind = ZhijiPeerDataEngine.loadPeerBodyMind(token ?: return@LaunchedEffect, conn.userId, period)
    }

    // The Box lets dialogs, the peer sheet and the advisor screen draw over the scrolling column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("知己录", modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Box(modifier = Modifier.clickable { showPeers = true }) { ActionChipText("点对点关注") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // One chip per ZhijiPeriod entry; the selected chip is accent-filled with white
                // text, the others white with secondary text.
                ZhijiPeriod.entries.forEach { p ->
                    Surface(shape = RoundedCornerShape(12.dp), color = if (p == period) ZhijiAccent else Color.White, modifier = Modifier.clickable { period = p }) {
                        Text(p.label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = if (p == period) Color.White else ZhijiTextSecondary)
                    }
                }
                Text(ZhijiDataEngine.periodDateLabel(period), color = ZhijiTextSecondary, fontSize = 12.sp)
            }

            // 养护回顾
            wellness?.let { w ->
                ZhijiCard("养护回顾 · ${ZhijiDataEngine.periodRangeLabel(period)}") {
                    // total and prevTotal compare this period with the previous one of the same
                    // kind, named by periodLabel.
                    Text("轻养 ${w.lightCount}  日养 ${w.dailyCount}  深养 ${w.deepCount}", color = ZhijiTextPrimary, fontSize = 15.sp)
                    Text("共 ${w.total} 次，较上${ZhijiDataEngine.periodLabel(period)} ${w.prevTotal} 次", color = ZhijiTextSecondary, fontSize = 13.sp)
                    // Each top3 entry is destructured into title, tag and count; the tag chip
                    // appears only for a non-empty tag, built from a WellnessTask that passes the
                    // title as its first two arguments.
                    w.top3.forEach { (title, tag, count) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("$title ×$count", modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 13.sp)
                            if (tag.isNotEmpty()) TaskTagText(WellnessTask(title, title, "", tag, 0, ""))
                        }
                    }
                    Text(w.motivation, color = ZhijiAccent, fontSize = 13.sp)
                }
            }

            // 身体指标
            ZhijiCard("身体指标", onInfo = { showMetricsHint = true }) {
                metrics.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(m.label, color = ZhijiTextSecondary, fontSize = 12.sp)
                            Text("${m.value} ${m.unit}", color = ZhijiTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // Change text is optional; its color comes from changeUp through
                            // changeColor.
                            if (m.changeText.isNotEmpty()) Text(m.changeText, color = ZhijiDataEngine.changeColor(m.changeUp), fontSize = 11.sp)
                        }
                        // The sparkline is drawn only when sparklineVisible accepts this metric's
                        // points for the period.
                        if (ZhijiDataEngine.sparklineVisible(m.points, period)) {
                            ZhijiSparkline(m.points, m.color, modifier = Modifier.size(width = 96.dp, height = 32.dp))
                        }
                    }
                }
            }

            // 脏腑趋势
            val organData = ZhijiDataEngine.buildOrganData(organs)
            ZhijiCard("脏腑趋势", onInfo = { showOrganHint = true }) {
                // The radar below is still drawn from buildOrganData when no real measurement
                // exists; this hint explains the empty state.
                if (!ZhijiDataEngine.hasRealTcmOrganData(organs)) {
                    Text(ZhijiDataEngine.tcmNoMeasurementHint(period), color = ZhijiTextSecondary, fontSize = 13.sp)
                }
                ZhijiRadarChart(organData, selectedIndex = -1, modifier = Modifier.fillMaxWidth().height(220.dp))
                organData.forEach { o ->
                    val (trend, _, trendColor) = ZhijiDataEngine.organTrendText(o, period)
                    Row {
                        Text("${o.name}  ${o.shortStatus}", modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 13.sp)
                        Text(trend, color = trendColor, fontSize = 12.sp)
                    }
                }
            }

            // AI 顾问与养护顾问
            Button(onClick = { showAdvisor = true }, modifier = Modifier.fillMaxWidth(), content = messageAdvisorButtonContent)
            // Both this text button and the filled button above open the same advisor screen.
            TextButton(onClick = { showAdvisor = true }, content = viewReplyHistoryButtonContent)
            // The human-advisor row exists only with a token, since transferToDoctor is called
            // with it.
            if (token != null) {
                // Setting the flag before launching disables this click, so repeated taps during
                // the transfer do not start parallel transfers; the holder itself is passed to
                // transferToDoctor.
                Box(modifier = Modifier.clickable(enabled = !openingDoctorChat.value) {
                    openingDoctorChat.value = true
                    scope.launch { transferToDoctor(token, {}, onOpenDoctorChat, openingDoctorChat) }
                }) { AIAdvisorDoctorRow(openingDoctorChat) }
            }
        }

        if (showMetricsHint) {
            AlertDialog(
                onDismissRequest = { showMetricsHint = false },
                confirmButton = { TextButton(onClick = { showMetricsHint = false }, content = metricsHintUnderstoodLabel) },
                text = { Text(ZhijiDataEngine.metricsTrajectoryHint(period)) },
            )
        }
        // Reuses tcmNoMeasurementHint, the same text shown inside the organ card when real data is
        // missing.
        if (showOrganHint) {
            AlertDialog(
                onDismissRequest = { showOrganHint = false },
                confirmButton = { TextButton(onClick = { showOrganHint = false }) { UnderstoodButtonText() } },
                text = { Text(ZhijiDataEngine.tcmNoMeasurementHint(period)) },
            )
        }
        // Needs both the flag and a token; with a null token the flag can be set but no sheet
        // appears.
        if (showPeers && token != null) {
            ModalBottomSheet(onDismissRequest = { showPeers = false }) {
                // The call returns a composable that is invoked at once; the first argument closes
                // the sheet, and because the holders are remembered here, tab, phone input and
                // send result persist when the sheet is closed and reopened.
                ZhijiPeerBindingSheetContent(
                    { showPeers = false }, peerTab, showAddSection, AppState.peerFollowing, AppState.peerIncomingRequests,
                    phoneInput, isSending, sendResult, scope, token, AppState.peerHealthSummaries,
                    unfollowingId, bodyMindConn, respondingId,
                )()
            }
        }
        // Shown whenever a peer is selected, independent of the sheet; the title falls back to the
        // masked phone when there is no nickname.
        bodyMindConn.value?.let { conn ->
            AlertDialog(
                onDismissRequest = { bodyMindConn.value = null },
                confirmButton = { TextButton(onClick = { bodyMindConn.value = null }) { CloseButtonText() } },
                title = { Text(conn.nickname ?: conn.maskedPhone) },
                text = {
                    val r = bodyMind
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Null is loading and failed shows the retry text; otherwise the metric
                        // lines come first, then organ lines or the period's empty hint.
                        when {
                            r == null -> Text("加载中…")
                            r.failed -> Text("加载失败，请稍后重试")
                            else -> {
                                r.metrics.forEach { m -> Text("${m.label} ${m.value}${m.unit} ${m.changeText}") }
                                if (ZhijiPeerDataEngine.hasPeerOrganData(r.organs)) {
                                    ZhijiPeerDataEngine.buildPeerOrganData(r.organs).forEach { o -> Text("${o.name} ${o.shortStatus}") }
                                } else Text(ZhijiPeerDataEngine.peerOrganEmptyHint(period))
                            }
                        }
                    }
                },
            )
        }
        if (showAdvisor) {
            // With no token the advisor gets null here; otherwise the id it passes is ignored and
            // the same guarded transfer as the row above runs.
            AIAdvisorScreen(onClose = { showAdvisor = false }, token = token, onOpenDoctorChat = if (token == null) null else { _ ->
                openingDoctorChat.value = true
                scope.launch { transferToDoctor(token, {}, onOpenDoctorChat, openingDoctorChat) }
            })
        }
    }
}

/**
 * White rounded card with a bold title; the ⓘ marker appears and is clickable only when onInfo is
 * given, and content stacks below with 8dp spacing.
 */
@Composable
private fun ZhijiCard(title: String, onInfo: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            Text(title, modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (onInfo != null) Text("ⓘ", modifier = Modifier.clickable(onClick = onInfo), color = ZhijiTextSecondary)
        }
        content()
    }
}
