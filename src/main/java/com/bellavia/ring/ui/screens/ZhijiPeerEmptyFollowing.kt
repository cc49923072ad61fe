/*
 * Shows the empty state of the following list: a grey notice centred across the full width and a
 * text button that only invokes onOpenAdd, leaving navigation to the caller.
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

@Composable
internal fun ZhijiPeerEmptyFollowing(onOpenAdd: () -> Unit) {
    // The 60 dp top padding sets the block well below the panel's top edge, and the 14 dp spacing
    // separates the notice from the button.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("还没有关注任何人", color = ZhijiTextSecondary, fontSize = 14.sp)
        TextButton(onClick = onOpenAdd) { Text("通过手机号添加关注", color = ZhijiAccent) }
    }
}
