/*
 * Renders the body of a two-tab sheet: one tab follows peers by phone number, the other handles
 * incoming follow requests. Every mutable value it reads or writes is a state holder passed in by
 * the caller, so changes made here are visible outside and trigger recomposition. The peer lists
 * and the summary map are plain snapshots, so they change only when a new instance is built with
 * fresh values. Each user action first sets an in-progress marker (isSending flow, unfollowingId
 * or respondingId), then launches a suspend call on the given scope and hands it that same holder.
 * Tab index 0 shows the follow list; any other index shows incoming requests.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.PeerConnection
import com.bellavia.ring.data.PeerHealthSummary
import com.bellavia.ring.data.PeerRequest
import com.bellavia.ring.ui.theme.ZhijiAccent
import com.bellavia.ring.ui.theme.ZhijiDivider
import com.bellavia.ring.ui.theme.ZhijiTextPrimary
import com.bellavia.ring.ui.theme.ZhijiTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own and only holds references. Recomposition therefore always reads
 * current values straight from the caller's holders, and two instances built from the same holders
 * show the same state.
 */
internal class ZhijiPeerBindingSheetContent(
    private val onDismiss: () -> Unit,
    private val selectedTab: MutableIntState,
    private val showAddSection: MutableState<Boolean>,
    private val peerFollowing: List<PeerConnection>,
    private val peerIncoming: List<PeerRequest>,
    private val phoneInput: MutableState<String>,
    private val isSending: MutableState<Boolean>,
    private val sendResult: MutableState<Pair<Boolean, String>?>,
    private val scope: CoroutineScope,
    private val token: String,
    private val peerSummaries: Map<String, PeerHealthSummary>,
    private val unfollowingId: MutableState<String?>,
    private val bodyMindConn: MutableState<PeerConnection?>,
    private val respondingId: MutableState<Int?>,
) {

    /**
     * Declared as invoke so an instance can be called like a composable function. It lays out a
     * header row, a tab row, a divider and a body that takes the remaining height of the outer
     * Column and scrolls when its content is taller.
     */
    @Composable
    operator fun invoke() {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) {
                    Text(text = "关闭", color = ZhijiTextSecondary)
                }
                Text(text = "点对点关注", modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Only tab 0 gets the add/close toggle. Other tabs put a 48 dp spacer in the
                // trailing slot, matching the default IconButton touch target, so the weighted
                // title keeps its position when the tab changes.
                when (selectedTab.intValue) {
                    0 -> {
                        IconButton(onClick = {
                            showAddSection.value = !showAddSection.value
                        }) {
                            // The same button both opens and closes the add form, so the icon
                            // flips to Close while the form is open. The content description stays
                            // unchanged either way.
                            Icon(imageVector = if (showAddSection.value) Icons.Default.Close else Icons.Default.Add, contentDescription = "添加", tint = ZhijiAccent, modifier = Modifier.size(20.dp))
                        }
                    }
                    else -> {
                        Spacer(modifier = Modifier.size(48.dp))
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
                // Both tabs take equal width, and their counts come from the current list sizes.
                // For example, 3 followed peers and 0 requests show counts 3 and 0. Only the
                // incoming tab passes highlight = true.
                ZhijiPeerTab(label = "关注中", count = peerFollowing.size, selected = (selectedTab.intValue == 0), highlight = false, modifier = Modifier.weight(1f), onClick = {
                    selectedTab.intValue = 0
                })
                ZhijiPeerTab(label = "收到请求", count = peerIncoming.size, selected = (selectedTab.intValue == 1), highlight = true, modifier = Modifier.weight(1f), onClick = {
                    selectedTab.intValue = 1
                })
            }
            HorizontalDivider(modifier = Modifier.padding(top = 8.dp), color = ZhijiDivider)
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                when (selectedTab.intValue) {
                    0 -> {
                        if (showAddSection.value) {
                            // Separators are dropped before the 11-digit cap. For example,
                            // "138-0013-8000" becomes "13800138000", all 11 digits, so
                            // sending is enabled.
                            ZhijiPeerAddSection(phone = phoneInput.value, isSending = isSending.value, sendResult = sendResult.value, onPhoneChange = { input ->
                                // Only the digits are kept, then at most 11 of them are taken
                                phoneInput.value = input.filter { it.isDigit() }.take(11)
                                sendResult.value = null
                            }, onSend = {
                                if ((phoneInput.value.length == 11) && (!isSending.value)) {
                                    // The guard needs exactly 11 digits and no send already in
                                    // flight. For example, a 10-digit input makes the tap do
                                    // nothing.
                                    scope.launch {
                                        sendPhoneRequest(token, isSending, sendResult, phoneInput, showAddSection)
                                    }
                                }
                            })
                        }
                        when {
                            // The empty-following prompt appears only when nothing is followed and
                            // the add form is closed. With the form open and an empty list, the
                            // else branch runs forEach over no items and draws nothing below the
                            // form.
                            peerFollowing.isEmpty() && (!showAddSection.value) -> {
                                ZhijiPeerEmptyFollowing(onOpenAdd = {
                                    showAddSection.value = true
                                })
                            }
                            else -> {
                                // The summary is looked up by userId and is null for peers missing
                                // from the map. The loading flag is true only for the row whose
                                // userId matches unfollowingId.
                                peerFollowing.forEach { conn ->
                                    ZhijiPeerFollowingRow(peer = conn, summary = peerSummaries[conn.userId], healthLoading = (unfollowingId.value == conn.userId), onViewBodyMind = {
                                        bodyMindConn.value = conn
                                    }, onUnfollow = {
                                        unfollowingId.value = conn.userId
                                        scope.launch {
                                            // unfollowingId is set before this launch, so the row
                                            // shows its loading state immediately instead of after
                                            // the coroutine starts.
                                            unfollowPeer(conn, token, unfollowingId)
                                        }
                                    })
                                }
                            }
                        }
                    }
                    else -> {
                        // The else branch covers every tab index other than 0, not just index 1.
                        if (peerIncoming.isEmpty()) {
                            Column(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(imageVector = Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(40.dp), tint = ZhijiAccent.copy(alpha = 0.4f))
                                Text(text = "暂无待处理的关注请求", color = ZhijiTextSecondary, fontSize = 14.sp)
                            }
                        } else {
                            // Accept and reject share the single respondingId marker, so only one
                            // request row is shown as handling at a time. Starting on a second
                            // request moves the marker to that request.
                            peerIncoming.forEach { req ->
                                ZhijiPeerIncomingRow(request = req, isHandling = (respondingId.value == req.id), onAccept = {
                                    respondingId.value = req.id
                                    scope.launch {
                                        // The marker was set synchronously before launching, so
                                        // the row is already shown as handling while acceptRequest
                                        // runs.
                                        acceptRequest(req, token, respondingId)
                                    }
                                }, onReject = {
                                    respondingId.value = req.id
                                    scope.launch {
                                        // Reject follows the same order as accept: the marker is
                                        // set first, then rejectRequest receives the holder.
                                        rejectRequest(req, token, respondingId)
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
