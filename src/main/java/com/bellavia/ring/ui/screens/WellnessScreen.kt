/*
 * Hosts the wellness section as a row of tab labels over one page at a time. The selected index
 * drives both the tab highlight and which page composable fills the rest of the screen. The home
 * page's callbacks change the same index to jump to other tabs.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.UserProfile
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

// 养生录：首页、养生任务与日历、月信记录、日记、排卵
private val WELLNESS_PAGES = listOf("首页", "养生", "月信", "日记", "排卵")

@Composable
fun WellnessScreen(
    token: String?,
    profile: UserProfile,
    onOpenProfile: () -> Unit,
    onProfileUpdate: (UserProfile) -> Unit
) {
    // rememberSaveable keeps the selected tab across configuration changes; 0 opens the home page.
    var page by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier = Modifier.fillMaxSize().background(tcmBackground).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tab indices are WELLNESS_PAGES positions and must match the when branches below.
            // Clipping before background rounds the highlight and ripple, and padding after
            // clickable keeps the whole pill tappable.
            WELLNESS_PAGES.forEachIndexed { i, label ->
                Text(
                    label,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (i == page) tcmPrimary else Color.Transparent)
                        .clickable { page = i }.padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (i == page) Color.White else tcmTextSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (i == page) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // weight(1f) gives the page all the height left below the tab row.
        Box(modifier = Modifier.weight(1f)) {
            when (page) {
                // Home shortcuts switch tabs by index: 1 for tasks, 2 for period, 3 for journal.
                0 -> HomeScreen(
                    onProfileClick = onOpenProfile, userProfile = profile, token = token,
                    onWellnessClick = { page = 1 }, onCycleClick = { page = 2 }, onRecordClick = { page = 3 },
                )
                1 -> WellnessTasksPage(token)
                // Only the period page gets onProfileUpdate, so profile edits made there reach the
                // caller.
                2 -> PeriodPage(token, profile, onProfileUpdate)
                3 -> JournalScreen(token)
                4 -> OvulationScreen()
            }
        }
    }
}
