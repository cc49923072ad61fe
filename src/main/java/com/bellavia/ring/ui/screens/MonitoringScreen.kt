/*
 * Builds the monitoring tab: one scrolling list of cards, plus the dialogs and sheets it can open.
 * MonitoringScreen creates the screen's state holders and hands the same MutableState objects to
 * the item classes. Whatever sets a flag or the trend key, in a card or a dialog, therefore opens
 * the matching overlay drawn after the list. Local data is reloaded by LaunchedEffects keyed on
 * RingState.lastDbWrite and mirrored into AppState, whose cached values seed the state on the next
 * visit. Ring scanning first passes through an explanation dialog and the system permission
 * request, and the request's result resumes the pending action.
 */
package com.bellavia.ring.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.HealthMetricAlertEvaluator
import com.bellavia.ring.data.MonthlyCalendarDay
import com.bellavia.ring.data.RingState
import com.bellavia.ring.data.TCM_SHICHEN_LIST
import com.bellavia.ring.data.TcmShichen
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepMorningWindowMeta
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.data.tcmCurrentShichenIndex
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingPermissions
import com.bellavia.ring.sdk.RingSDK
import com.bellavia.ring.ui.theme.TcmBackground
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * profile seeds the editable copy, and token is passed on to the cards and sheets that need it.
 * onProfileUpdate receives each profile saved in the edit sheet.
 */
@Composable
fun MonitoringScreen(
    profile: UserProfile,
    token: String?,
    onProfileUpdate: (UserProfile) -> Unit
) {
    val context = LocalContext.current
    // Captured on first composition and kept across recompositions; it sets the calendar's
    // starting year and month and is passed to the metrics content.
    val today = remember { LocalDate.now() }
    val connectionStatus = RingState.connectionStatus
    val ringHealthData = RingState.healthData
    // A new value here restarts the three effects keyed on it below and reloads the open trend
    // dialog.
    val lastDbWrite = RingState.lastDbWrite

    // Keyed on profile, so a different profile from the caller replaces this copy; saves from the
    // edit sheet are written here as well as sent to onProfileUpdate.
    val localProfile = remember(profile) { mutableStateOf(profile) }
    // Seeded from the AppState cache so the cards have data before the first database read below
    // finishes.
    val recentData = remember { mutableStateOf(AppState.recentHealthData) }
    // Filled by the sleep effect below; it is null until then or when no sleep pair is found.
    val sleepNightStatsForAlerts = remember { mutableStateOf<SleepNightStatistics?>(null) }
    val sleepMorningMeta = remember { mutableStateOf<SleepMorningWindowMeta?>(null) }
    val consecutiveLowStepDays = remember { mutableIntStateOf(0) }
    val bodySummary = remember { mutableStateOf(AppState.bodySummary) }
    val bodySummaryLoading = remember { mutableStateOf(false) }
    val bodySummaryNetworkError = remember { mutableStateOf(false) }
    // Derived from the current hour at first composition; the ticking effect below keeps it
    // updated.
    val localShichenIndex = remember { mutableStateOf(tcmCurrentShichenIndex(LocalTime.now().hour)) }
    val selectedDay = remember { mutableStateOf<MonthlyCalendarDay?>(null) }
    val displayYear = remember { mutableStateOf(today.year) }
    val displayMonth = remember { mutableStateOf(today.monthValue) }
    // Maps each day of the month to that day's row for the displayed month; it is seeded from
    // AppState and replaced by the month effect.
    val ringDailyData = remember { mutableStateOf(AppState.monitoringRingDailyData) }
    // 指标 key，空串表示趋势弹窗关闭
    val trendMetric = remember { mutableStateOf("") }
    val showBodySummaryDetail = remember { mutableStateOf(false) }
    val showTcmClockDetail = remember { mutableStateOf(false) }
    val showEditProfile = remember { mutableStateOf(false) }
    val editProfilePeriodOnly = remember { mutableStateOf(false) }
    val showRingSheet = remember { mutableStateOf(false) }
    val showLocationPermissionDialog = remember { mutableStateOf(false) }
    // Set just before a permission request, so the result callback knows whether to open the sheet
    // only or also start scanning.
    val pendingRingPermissionAction = remember { mutableStateOf<RingPermissionPendingAction?>(null) }
    // Null when the application object is not a RingHealthApplication; the code below reaches it
    // through safe calls or passes it on as nullable.
    val ringSDK = (context.applicationContext as? RingHealthApplication)?.ringSDK
    // 授权后继续之前的操作：打开指环管理，或打开并开始搜索
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingRingPermissionAction.value
        // Cleared before the result is checked, so each request resumes its action at most once.
        pendingRingPermissionAction.value = null
        // Every requested permission must be granted; an empty result map also passes, since all()
        // on an empty collection is true.
        if (action != null && result.values.all { it }) {
            showRingSheet.value = true
            // Any other action only opens the sheet.
            if (action == RingPermissionPendingAction.START_SCAN) ringSDK?.startScanning()
        }
    }

    // 时辰随时间推进
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the coroutine at delay(); the
        // shown shichen can trail the clock by up to a minute.
        while (true) {
            delay(60_000L)
            localShichenIndex.value = tcmCurrentShichenIndex(LocalTime.now().hour)
        }
    }
    // 近 7 天的本地记录：每次写库后重读
    LaunchedEffect(lastDbWrite.value) {
        // 6 x 86,400,000 ms is six days back from the boundary dayBoundaryMs returns for now, so
        // the window spans today and the six days before it.
        val since = DailyHealthDataEntity.dayBoundaryMs(System.currentTimeMillis()) - 6 * 86_400_000L
        val rows = loadRecentDailyRows(context, since)
        recentData.value = rows
        // Mirrored into AppState so the next time the screen opens it starts from these rows.
        AppState.recentHealthData = rows
    }
    // 昨夜睡眠与连续低步数天数：写库或连接变化后重算
    LaunchedEffect(lastDbWrite.value, connectionStatus.value.isConnected) {
        // Restarts on database writes and when isConnected flips, not on other status changes; a
        // null pair clears both the statistics and the morning metadata.
        val pair = ringSDK.loadSleepPair()
        sleepNightStatsForAlerts.value = pair?.first
        sleepMorningMeta.value = pair?.second
        val mac = ringSDK?.bluetoothManager?.getCurrentDevice()?.address
        // The streak is looked up by the current device's address and is 0 when the SDK or its
        // current device is missing.
        consecutiveLowStepDays.intValue = if (mac != null) HealthMetricAlertEvaluator.consecutiveLowStepStreak(context, mac) else 0
    }
    // 日历所示月份的按日数据（过去日取当日最新一条）
    LaunchedEffect(displayYear.value, displayMonth.value, lastDbWrite.value) {
        val zone = ZoneId.systemDefault()
        // The range runs in the system zone from the 1st at 00:00 to the last day of the month at
        // 00:00; for a 30-day month that is the 1st to the 30th.
        val first = LocalDate.of(displayYear.value, displayMonth.value, 1)
        val rows = loadRows(
            context,
            first.atStartOfDay(zone).toInstant().toEpochMilli(),
            first.plusMonths(1).minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
        )
        // Rows are grouped by local day of month, 1 to 31, and the first row of each group, in the
        // order loadRows returns them, is kept.
        val byDay = rows.groupBy { java.time.Instant.ofEpochMilli(it.date).atZone(zone).dayOfMonth }
            .mapValues { (_, dayRows) -> dayRows.first() }
        ringDailyData.value = byDay
        // The year and month are stored with the map so the cache records which month it holds.
        AppState.monitoringRingDataYear = displayYear.value
        AppState.monitoringRingDataMonth = displayMonth.value
        AppState.monitoringRingDailyData = byDay
    }

    // The index is used as-is, so tcmCurrentShichenIndex must return a position within the list.
    val shichen = TCM_SHICHEN_LIST[localShichenIndex.value]
    LazyColumn(modifier = Modifier.fillMaxSize().background(TcmBackground)) {
        item { monitoringEditProfileItem(editProfilePeriodOnly, showEditProfile) }
        item {
            // Item classes are built on each recomposition of this item and invoked with the
            // LazyItemScope as their argument.
            RingStatusCardItem(connectionStatus, context, pendingRingPermissionAction, showLocationPermissionDialog, showRingSheet)(this)
        }
        // Static items pass a ready composable lambda as the item content.
        item(content = monitoringSectionHeaderItem)
        item {
            MonitoringBodySummaryItem(
                shichen, token, bodySummary, bodySummaryLoading, bodySummaryNetworkError,
                showBodySummaryDetail, showTcmClockDetail,
            )(this)
        }
        item { MonitoringShichenItem(shichen, showTcmClockDetail)(this) }
        item(content = todayDataSubHeaderItem)
        item {
            MonitoringItemContent(
                today, recentData.value, AppState.syncAbnormalAlertRows, selectedDay, displayYear, displayMonth,
                ringDailyData, localProfile, sleepNightStatsForAlerts, bodySummary, localShichenIndex, trendMetric,
            )(this)
        }
        item {
            // SleepCardItem's invoke is called on the item's LazyItemScope receiver, so the object
            // is brought into scope with with() first.
            with(SleepCardItem(token, sleepNightStatsForAlerts, sleepMorningMeta, recentData, context, trendMetric)) {
                this@item.invoke()
            }
        }
        item {
            with(MonitoringScreenItemContent(ringSDK, connectionStatus, ringHealthData, recentData, consecutiveLowStepDays, trendMetric)) {
                // Same pattern: Content is called with the LazyItemScope as its receiver.
                this@item.Content()
            }
        }
        item {
            MonitoringAlertsCardItem(
                AppState.syncAbnormalAlertRows, connectionStatus, localProfile, ringHealthData, recentData,
                sleepNightStatsForAlerts, consecutiveLowStepDays,
            )(this)
        }
        item { MenstrualCycleHeaderItem(editProfilePeriodOnly, showEditProfile)(this) }
    }

    // An empty key means the dialog is closed, and dismissing resets the key to the empty string.
    if (trendMetric.value.isNotEmpty()) {
        // Passing lastDbWrite lets the open dialog reload its rows after each new write.
        MetricTrendDialog(trendMetric.value, lastDbWrite.value) { trendMetric.value = "" }
    }
    if (showBodySummaryDetail.value) {
        // usePlatformDefaultWidth = false, together with fillMaxSize below, makes the detail cover
        // the whole window.
        Dialog(
            onDismissRequest = { showBodySummaryDetail.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = Color(0xFFFAF7F2)) {
                // The clock click opens the clock dialog while the detail stays open, so both
                // flags can be true at once.
                bodySummaryDetailContent(
                    bodySummary = bodySummary.value,
                    localShichen = shichen,
                    isLoading = bodySummaryLoading.value,
                    isNetworkError = bodySummaryNetworkError.value,
                    onClose = { showBodySummaryDetail.value = false },
                    onClockClick = { showTcmClockDetail.value = true },
                )
            }
        }
    }
    if (showTcmClockDetail.value) {
        TcmClockDialog(shichen) { showTcmClockDetail.value = false }
    }
    if (showEditProfile.value) {
        EditProfileSheet(localProfile.value, editProfilePeriodOnly.value, token, onDismiss = { showEditProfile.value = false }) { saved ->
            localProfile.value = saved
            // The saved profile goes to the local copy first, then to the caller, and only then
            // does the sheet close.
            onProfileUpdate(saved)
            showEditProfile.value = false
        }
    }
    if (showRingSheet.value) {
        RingSheet(ringSDK, connectionStatus, onRequestScan = {
            if (RingPermissions.hasRingScanPermissions(context)) {
                ringSDK?.startScanning()
            } else {
                // Without the permissions the request flow starts with START_SCAN, so scanning
                // begins once they are granted.
                requestRingScanPermissions(pendingRingPermissionAction, showLocationPermissionDialog, RingPermissionPendingAction.START_SCAN)
            }
        }) { showRingSheet.value = false }
    }
    if (showLocationPermissionDialog.value) {
        val dismiss = { showLocationPermissionDialog.value = false }
        // The location part of the message appears only when needsLocationPermission says it is
        // needed. Confirming closes the dialog first, then asks the system only for the
        // permissions still missing.
        AlertDialog(
            onDismissRequest = dismiss,
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("需要蓝牙权限", Modifier.weight(1f), color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = dismiss, content = permissionDialogCloseIcon)
                }
            },
            text = {
                val location = if (RingPermissions.needsLocationPermission(context)) "和定位" else ""
                Text("搜索并连接指环需要蓝牙${location}权限，请在接下来的系统弹窗中允许。", color = tcmTextSecondary, fontSize = 13.sp)
            },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    permissionLauncher.launch(RingPermissions.missingPermissions(context).toTypedArray())
                }) { Text("去授权") }
            },
            dismissButton = { TextButton(onClick = dismiss, content = cancelButtonLabel) },
        )
    }
}

/** 基本信息设置（或仅生理期）底部弹窗，保存成功后交回新的资料 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditProfileSheet(
    profile: UserProfile,
    periodOnly: Boolean,
    token: String?,
    onDismiss: () -> Unit,
    onSaved: (UserProfile) -> Unit,
) {
    // These copies are seeded from profile when the sheet is composed; the sheet leaves
    // composition when closed, so reopening it starts again from the current profile.
    val scope = rememberCoroutineScope()
    val birthYear = remember { mutableStateOf(profile.birthYear) }
    val lastPeriod = remember { mutableStateOf(profile.lastPeriodDate) }
    val periodLength = remember { mutableStateOf(profile.periodLength) }
    val cycleLength = remember { mutableStateOf(profile.cycleLength) }
    val saving = remember { mutableStateOf(false) }
    // Dismissing by swipe or scrim calls onDismiss, which closes the sheet without saving.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        with(
            BasicInfoEditSheetContent(
                periodOnly, onDismiss, birthYear, LocalDate.now(), lastPeriod, periodLength, cycleLength, saving,
                profile, scope, token, onSaved,
            )
        ) { invoke() }
    }
}

/** 指环管理：连接状态、断开或开启蓝牙、搜索与发现的设备 */
@Composable
private fun RingSheet(
    ringSDK: RingSDK?,
    connectionStatus: MutableState<RingConnectionStatus>,
    onRequestScan: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val isScanning = remember { mutableStateOf(false) }
    // Empty when no device is being connected; the same state is shared with every device row.
    val connectingDeviceAddress = remember { mutableStateOf("") }
    // Read on each composition and not observed, so the buttons follow a Bluetooth change only
    // when the sheet recomposes.
    val bluetoothOn = context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("我的指环", Modifier.weight(1f), color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismiss, content = ringSheetCloseIcon)
                }
                RingStatusCardContent(connectionStatus)()
                // Branch order decides the controls: a connected ring shows only disconnect,
                // Bluetooth off shows only the enable request, and otherwise the scanning controls
                // appear.
                when {
                    connectionStatus.value.isConnected -> TextButton(onClick = {
                        AnalyticsTracker.track("click", "Monitoring", "断开指环")
                        ringSDK?.disconnect()
                    }, content = disconnectButtonLabel)
                    // FLAG_ACTIVITY_NEW_TASK allows the request to start even when this context is
                    // not an Activity.
                    !bluetoothOn -> TextButton(onClick = {
                        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }, content = enableBluetoothButtonLabel)
                    else -> {
                        // The flag is set before the scan is requested, which disables the button;
                        // it is also passed to each device row.
                        TextButton(onClick = { isScanning.value = true; onRequestScan() }, enabled = !isScanning.value) {
                            Text(if (isScanning.value) "正在搜索…" else "搜索指环")
                        }
                        // Lists whatever is held in RingState.scannedDevices, independent of this
                        // sheet's isScanning flag.
                        RingState.scannedDevices.value.forEach { device ->
                            DeviceRowContent(device, connectionStatus, connectingDeviceAddress, ringSDK, isScanning)()
                        }
                    }
                }
                // Stops a scan only if this sheet's flag says one is running, then closes.
                TextButton(onClick = {
                    if (isScanning.value) ringSDK?.stopScanning()
                    onDismiss()
                }, content = cancelButtonLabel)
            }
        }
    }
}

/** 时辰钟弹窗：表盘与当前时辰说明，问号切换表盘图例 */
@Composable
private fun TcmClockDialog(shichen: TcmShichen, onDismiss: () -> Unit) {
    // The legend starts hidden each time the dialog opens.
    val showLegend = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("十二时辰钟", Modifier.weight(1f), color = tcmTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = { showLegend.value = !showLegend.value }, content = metricHelpIcon)
                    IconButton(onClick = onDismiss, content = tcmClockCloseIcon)
                }
                if (showLegend.value) {
                    Text("外圈为当令经络，中圈为时辰，内圈为养生要点；高亮处为当前时辰。", color = tcmTextSecondary, fontSize = 12.sp)
                }
                TcmClockView(280.dp)
                Text("${shichen.name}时 ${shichen.timeRange} · ${shichen.meridian}当令", color = tcmTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(shichen.mainText, color = tcmTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** 指标趋势弹窗：日视图为近 7 日采样折线，周、月视图为均值柱状图 */
@Composable
private fun MetricTrendDialog(metric: String, lastDbWrite: Long, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts empty and reloads whenever the metric or lastDbWrite changes; the query itself does
    // not take the metric.
    val rows by produceState(emptyList<DailyHealthDataEntity>(), metric, lastDbWrite) { value = loadMetricTrend(context) }
    // Recomputed only when the metric or the loaded rows change.
    val prepared = remember(metric, rows) { prepareMetricTrend(metric, rows) }
    val granularity = remember { mutableStateOf(TrendGranularity.DAY) }
    val showIndicatorHelp = remember { mutableStateOf(false) }
    val sleepTrendShowLine = remember { mutableStateOf(false) }
    val helpScroll = rememberScrollState()
    // A rolling 7 x 24-hour cutoff from the current time, recomputed on every composition. Only
    // the line points are cut to it; the bars use all prepared points.
    val weekStart = System.currentTimeMillis() - 7 * 86_400_000L
    val bars = remember(prepared, granularity.value) {
        // The day view draws no bars, so aggregation is skipped.
        if (granularity.value == TrendGranularity.DAY) emptyList() else trendAggregateBars(metric, prepared.points, granularity.value)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.94f), shape = RoundedCornerShape(20.dp), color = Color.White) {
            MetricTrendDialogContent(
                displayTitle = prepared.title,
                metric = metric,
                unit = prepared.unit,
                points = prepared.points.filter { it.first >= weekStart },
                isAggregateView = granularity.value != TrendGranularity.DAY,
                aggregateBars = bars,
                aggregateValues = bars.mapNotNull { it.value },
                showIndicatorHelpState = showIndicatorHelp,
                granularityState = granularity,
                sleepTrendShowLineState = sleepTrendShowLine,
                onDismiss = onDismiss,
            )
        }
    }
    // The help dialog is composed after the trend dialog and shares its scroll state, which is
    // kept while the trend dialog stays open.
    if (showIndicatorHelp.value) {
        Dialog(onDismissRequest = { showIndicatorHelp.value = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                MetricTrendHelpContent(metric, helpScroll, showIndicatorHelp)()
            }
        }
    }
}
