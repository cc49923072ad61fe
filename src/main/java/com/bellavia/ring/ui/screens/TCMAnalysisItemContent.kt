/*
 * Renders the TCM header row of a lazy list: a bold title, a pill button that requests an AI organ
 * scan from the ring, and an info icon. All state is caller-owned MutableState passed to the
 * constructor, and a tap only reads scan and connection state and sets one dialog flag. Taps are
 * gated in a fixed order: a running scan ignores the tap, then the cooldown is checked, then the
 * ring connection, and only then is scan confirmation requested.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * lastScanTime is compared in epoch milliseconds against organScanIntervalMs; a value of 0 or less
 * skips the cooldown check entirely.
 */
class TCMAnalysisItemContent(
    private val organScanIntervalMs: Long,
    private val connectionStatus: androidx.compose.runtime.MutableState<RingConnectionStatus>,
    private val isScanningOrgan: androidx.compose.runtime.MutableState<Boolean>,
    private val lastScanTime: androidx.compose.runtime.MutableState<Long>,
    private val correctActionStatus: androidx.compose.runtime.MutableState<String>,
    private val cooldownMessage: androidx.compose.runtime.MutableState<String>,
    private val showCooldownDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showRingNotConnectedDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showScanConfirmDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        item: androidx.compose.foundation.lazy.LazyItemScope
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all leftover width, pushing the button and icon to the
            // right end.
            Text(
                AppTab.TCM.label,
                modifier = Modifier.weight(1f),
                color = tcmTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            // 指环AI脏腑扫描按钮
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = if (isScanningOrgan.value) tcmPrimaryLight.copy(alpha = 0.5f) else tcmPrimaryLight,
                modifier = Modifier.clickable {
                    // Taps during a running scan do nothing, not even analytics; the button is
                    // also drawn at half alpha while this flag is set.
                    if (isScanningOrgan.value) return@clickable
                    val timeSinceLast = System.currentTimeMillis() - lastScanTime.value
                    // Cooldown is checked before connection, so within the interval the cooldown
                    // dialog appears even if the ring is disconnected.
                    if (lastScanTime.value > 0 && timeSinceLast < organScanIntervalMs) {
                        val remainingMs = organScanIntervalMs - timeSinceLast
                        // Example: a 4-hour interval (14,400,000 ms) with the last scan 5,400,000
                        // ms ago leaves 9,000,000 ms, giving 2 hours and 1,800,000 / 60000 = 30
                        // minutes.
                        val remainingHours = remainingMs / 3600000
                        val remainingMinutes = (remainingMs % 3600000) / 60000
                        // Integer division truncates, so an interval shorter than one hour shows
                        // as 0 hours in the message and analytics.
                        val intervalHours = (organScanIntervalMs / 3600000).toInt()
                        val intervalText = "每${intervalHours}小时"
                        // Only the exact string "submitted" counts as pending; it is only recorded
                        // for analytics and does not lift the cooldown.
                        val correctionPending = correctActionStatus.value == "submitted"
                        AnalyticsTracker.track("click", "TCMAnalysis", "指环AI脏腑", mapOf(
                            "blocked" to "${intervalHours}小时冷却",
                            "correctionPending" to correctionPending,
                            "remainH" to remainingHours,
                            "remainM" to remainingMinutes
                        ))
                        cooldownMessage.value = "${intervalText}可测量一次\n距下次可测量还需 $remainingHours 小时 $remainingMinutes 分钟"
                        showCooldownDialog.value = true
                        return@clickable
                    }
                    if (!connectionStatus.value.isConnected) {
                        AnalyticsTracker.track("click", "TCMAnalysis", "指环AI脏腑", mapOf("blocked" to "指环未连接"))
                        showRingNotConnectedDialog.value = true
                        return@clickable
                    }
                    // Reaching here means no scan is running, the cooldown has passed or none is
                    // recorded, and the ring is connected; the scan itself waits for the caller's
                    // confirmation dialog.
                    AnalyticsTracker.track("click", "TCMAnalysis", "指环AI脏腑", mapOf("blocked" to false, "isConnected" to true))
                    showScanConfirmDialog.value = true
                },
            ) {
                Text(
                    "指环AI脏腑",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(Modifier.width(8.dp))
            // No click handler is attached, so the icon is display-only.
            Icon(
                Icons.Outlined.Info,
                contentDescription = "说明",
                modifier = Modifier.size(22.dp),
                tint = tcmTextSecondary
            )
        }
    }
}
