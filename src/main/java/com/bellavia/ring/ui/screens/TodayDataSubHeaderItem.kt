/*
 * Wraps MonitoringSubHeader as a lazy list item with the text "今日数据" (today's data). A second line
 * says that tapping a metric card shows day, week and month trend charts.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both strings are passed by position, so swapping them changes which MonitoringSubHeader
 * parameter each fills. The padding adds only 2dp above and 8dp below.
 */
internal val todayDataSubHeaderItem: @Composable LazyItemScope.() -> Unit = {
    MonitoringSubHeader(
        "今日数据",
        "点击指标卡片可查看日、周、月趋势图",
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 2.dp, bottom = 8.dp),
    )
}
