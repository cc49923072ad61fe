/*
 * Renders the shichen explanation card as a lazy-list item, and tapping it sets the shared
 * clock-detail flag to true so another part of the screen can react.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.TcmShichen

/**
 * Unlike the body-summary item, shichen is non-null here, so the card always has a value to show.
 */
internal class MonitoringShichenItem(
    private val shichen: TcmShichen,
    private val showTcmClockDetail: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val onShowTcmClockDetail = { showTcmClockDetail.value = true }
        ShichenExplainCard(
            shichen = shichen,
            onShowTcmClockDetail = onShowTcmClockDetail,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 10.dp),
        )
    }
}
