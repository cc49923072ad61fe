/*
 * Reads a status string from a shared MutableState on each recomposition, so writing a new status
 * elsewhere relabels and recolors the correction button at once.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmSecondary

/**
 * 矫正按钮文字，与点击时记录的 action 一致；进行中的状态用次色。
 */
@Composable
internal fun CorrectActionButtonContent(correctActionStatus: MutableState<String>) {
    val status = correctActionStatus.value
    // Only "submitted" and "updated" use the secondary color; "draft_saved" keeps the primary
    // color, and any other string shows "去矫正" in primary.
    Text(
        text = when (status) {
            "submitted" -> "已发送（冷却期）"
            "draft_saved" -> "继续编辑问卷"
            "updated" -> "已更新（去矫正）"
            else -> "去矫正"
        },
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (status == "submitted" || status == "updated") tcmSecondary else tcmPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
