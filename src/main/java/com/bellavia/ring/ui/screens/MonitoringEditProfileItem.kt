/*
 * Builds the header row of the monitoring list: the monitoring tab's title, and an edit icon at
 * the far end. The caller owns both state holders passed in. Tapping the icon logs an analytics
 * click, then writes both states so that a profile editor watching them opens in full mode rather
 * than in period-only mode.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary

/**
 * This is an extension on `LazyItemScope`, so it is meant to be emitted as an item inside a lazy
 * list. It reads no state itself and only writes the two holders on a tap.
 */
@Composable
fun LazyItemScope.monitoringEditProfileItem(
    editProfilePeriodOnly: MutableState<Boolean>,
    showEditProfile: MutableState<Boolean>,
) {
    // `statusBarsPadding` keeps the row below the system status bar, so it suits being the first
    // item of the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f lets the title take all the width the icon leaves, which pushes the
        // icon to the end of the row.
        Text(
            text = AppTab.MONITORING.label,
            modifier = Modifier.weight(1f),
            color = tcmTextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = "编辑基础信息",
            modifier = Modifier
                .size(22.dp)
                .clickable {
                    AnalyticsTracker.track(
                        "click",
                        "Monitoring",
                        "打开基本信息设置",
                    )
                    // The period-only flag is cleared before the editor is shown. A reader that
                    // reacts to `showEditProfile` then already sees full mode, even if an earlier
                    // open had set period-only.
                    editProfilePeriodOnly.value = false
                    showEditProfile.value = true
                },
            tint = tcmPrimary,
        )
    }
}
