/*
 * Wraps AppState peer calls for the UI. Each function performs the request, then updates the
 * MutableState flags the screen uses for progress, results and input.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.PeerConnection
import com.bellavia.ring.data.PeerRequest

/** 按手机号发送关注请求；成功后清空输入并收起添加区 */
internal suspend fun sendPhoneRequest(
    token: String,
    isSending: MutableState<Boolean>,
    sendResult: MutableState<Pair<Boolean, String>?>,
    phoneInput: MutableState<String>,
    showAddSection: MutableState<Boolean>,
) {
    isSending.value = true
    val result = AppState.sendPeerRequest(phoneInput.value, token)
    sendResult.value = result
    // result.first is success; only then are the phone input cleared and the add section hidden,
    // while sendResult keeps the outcome for display either way.
    if (result.first) {
        phoneInput.value = ""
        showAddSection.value = false
    }
    isSending.value = false
}

internal suspend fun unfollowPeer(conn: PeerConnection, token: String, unfollowingId: MutableState<String?>) {
    AppState.unfollowPeer(conn.userId, token)
    // The in-progress id is cleared after the call without checking its outcome.
    unfollowingId.value = null
}

internal suspend fun acceptRequest(req: PeerRequest, token: String, respondingId: MutableState<Int?>) {
    AppState.respondToPeerRequest(req.id, true, token)
    respondingId.value = null
}

internal suspend fun rejectRequest(req: PeerRequest, token: String, respondingId: MutableState<Int?>) {
    AppState.respondToPeerRequest(req.id, false, token)
    respondingId.value = null
}
