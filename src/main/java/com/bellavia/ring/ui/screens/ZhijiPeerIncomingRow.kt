/*
 * Shows one incoming follow request as a single row: the requester's masked phone with 请求关注你 fills
 * the free width, followed by reject and accept buttons that return the decision through onReject
 * and onAccept.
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
import com.bellavia.ring.data.PeerRequest

@Composable
internal fun ZhijiPeerIncomingRow(request: PeerRequest, isHandling: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("${request.fromMaskedPhone} 请求关注你", modifier = Modifier.weight(1f), color = ZhijiTextPrimary, fontSize = 14.sp)
        // Both buttons are disabled while isHandling is true, so neither callback can fire again
        // until the caller clears the flag; reject sits before accept, which ends up at the right
        // edge.
        TextButton(onClick = onReject, enabled = !isHandling) { Text("拒绝", color = ZhijiTextSecondary) }
        TextButton(onClick = onAccept, enabled = !isHandling) { Text("同意", color = ZhijiAccent) }
    }
}
