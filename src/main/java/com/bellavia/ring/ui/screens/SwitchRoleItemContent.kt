/*
 * Renders the header item of a lazy list: a bold workbench title and a subtitle on the left, then
 * a rounded, tinted surface that calls onSwitchRole when clicked. The class keeps only the
 * callback passed at construction. Its invoke operator is an extension on LazyItemScope, so it is
 * meant to be called inside an item block of a lazy list.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmSecondaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * 切换角色按钮项内容
 */
internal class SwitchRoleItemContent(private val onSwitchRole: () -> Unit) {

    @Composable
    operator fun LazyItemScope.invoke() {
            // statusBarsPadding comes before the 20dp and 16dp padding, so the status-bar inset is
            // added on top of them. This keeps the title below the status bar when this item is
            // first on an edge-to-edge screen.
            val modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp)
            Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take all remaining width, which pushes the
                // surface to the row's right end whatever the title length.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "养护顾问工作台",
                        color = tcmTextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The subtitle sits directly under the title with no spacer between them.
                    Text(
                        text = "养护顾问 · 女性健康养护",
                        color = tcmTextSecondary,
                        fontSize = 12.sp
                    )
                }

                // 切换角色按钮
                Surface(
                    modifier = Modifier.clickable { onSwitchRole() },
                    shape = RoundedCornerShape(20.dp),
                    color = tcmSecondaryLight,
                ) {

                }
            }
    }
}
