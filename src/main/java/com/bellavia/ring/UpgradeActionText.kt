/*
 * Renders the bold action label for an upgrade prompt inside a row.
 */
package com.bellavia.ring

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.bellavia.ring.data.network.AppUpgradeInfo

@Composable
private fun RowScope.UpgradeActionText(
    info: AppUpgradeInfo,
    upgradeDownloading: MutableState<Boolean>,
) {
    // The order matters here: downloading takes priority over a blank URL, and a blank downloadUrl
    // selects a different label from the update one.
    val actionText = when {
        upgradeDownloading.value -> "下载中..."
        info.downloadUrl.isBlank() -> "知道了"
        else -> "立即更新"
    }
    Text(actionText, fontWeight = FontWeight.Bold)
}
