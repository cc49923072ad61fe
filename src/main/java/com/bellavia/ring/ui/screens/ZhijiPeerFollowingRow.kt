/*
 * Stateless row: everything it shows comes from peer and summary, and both taps go back through
 * onViewBodyMind and onUnfollow, so list state and network work stay with the caller.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiTextPrimary
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import com.bellavia.ring.data.PeerConnection
import com.bellavia.ring.data.PeerHealthSummary

/** 关注的人：昵称或手机号、最近证型与指标摘要；healthLoading 时取消关注按钮显示进行中 */
@Composable
internal fun ZhijiPeerFollowingRow(peer: PeerConnection, summary: PeerHealthSummary?, healthLoading: Boolean, onViewBodyMind: () -> Unit, onUnfollow: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null nickname falls back to maskedPhone; weight(1f) gives the name all space the
            // two buttons leave, pinning them to the right edge.
            Text(peer.nickname ?: peer.maskedPhone, modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onViewBodyMind) { Text("身心状态", color = ZhijiAccent, fontSize = 13.sp) }
            // Only this button is gated: while healthLoading is true it is disabled, so onUnfollow
            // cannot fire again until the caller clears the flag; 身心状态 stays tappable.
            TextButton(onClick = onUnfollow, enabled = !healthLoading) { Text(if (healthLoading) "处理中…" else "取消关注", color = ZhijiTextSecondary, fontSize = 13.sp) }
        }
        // A null summary shows only the header row; an empty latestSyndrome skips that line and an
        // empty metrics list adds nothing. Each metric prints label, a space, then value and unit
        // joined, e.g. label 心率, value 72, unit bpm gives "心率 72bpm".
        if (summary != null) {
            if (summary.latestSyndrome.isNotEmpty()) Text("最近证型：${summary.latestSyndrome}", color = ZhijiTextSecondary, fontSize = 12.sp)
            summary.metrics.forEach { m -> Text("${m.label} ${m.value}${m.unit}", color = ZhijiTextPrimary, fontSize = 13.sp) }
        }
    }
}
