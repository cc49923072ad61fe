/*
 * Draws the change-alert card as one lazy list item, holding seven inputs and passing their
 * current values to MonitoringAlertsContent. The alert rows come as a plain list fixed when the
 * item is built; the other six come as state holders and are read on each composition. The holders
 * are shared with whoever built the item, so new values written there reach this card.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellavia.ring.data.ChangeAlertRow
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingHealthData
import com.bellavia.ring.ui.theme.tcmCardBg

/** 变化提醒卡片 */
internal class MonitoringAlertsCardItem(
    private val syncAbnormalAlertRows: List<ChangeAlertRow>,
    private val connectionStatusDelegate: MutableState<RingConnectionStatus>,
    private val localProfileDelegate: MutableState<UserProfile>,
    private val ringHealthDataDelegate: MutableState<RingHealthData?>,
    private val recentDataDelegate: MutableState<List<DailyHealthDataEntity>>,
    private val sleepNightStatsForAlertsDelegate: MutableState<SleepNightStatistics?>,
    private val consecutiveLowStepDaysDelegate: MutableIntState,
) {
  /**
   * The itemScope argument sits alongside the list's own item scope; the card reads only its
   * constructor fields.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // Zero elevation and the tcmCardBg container colour give a flat card; 12dp of bottom padding
    // separates it from the next item, with 4dp above.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 12.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = tcmCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
      // The values are read inside the card content, so only that scope recomposes when one
      // changes.
      MonitoringAlertsContent(
          syncAbnormalAlertRows,
          connectionStatusDelegate.value,
          localProfileDelegate.value,
          ringHealthDataDelegate.value,
          recentDataDelegate.value,
          sleepNightStatsForAlertsDelegate.value,
          consecutiveLowStepDaysDelegate.intValue,
      )
    }
  }
}
