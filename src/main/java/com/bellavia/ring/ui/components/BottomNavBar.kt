/*
 * Draws a five-tab bottom navigation bar and reports taps upward without keeping any selection
 * state of its own. BottomNavBar builds the fixed tab list and lays it out in a row. Each entry
 * goes to TcmNavTabItem together with whether it equals the caller's activeTab. A tap only calls
 * onTabChange with that tab, so the highlight moves only once the caller passes a new activeTab
 * back in.
 */
package com.bellavia.ring.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AppTab
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

@Composable
fun BottomNavBar(
    activeTab: AppTab,
    onTabChange: (AppTab) -> Unit
) {
    // List order is the left-to-right order on screen; each entry pairs a tab with its outlined
    // icon for the idle state and its filled icon for the selected state.
    val tabs = listOf(
        TabItem(AppTab.WELLNESS, Icons.Outlined.Spa, Icons.Filled.Spa),
        TabItem(AppTab.MONITORING, Icons.Outlined.FavoriteBorder, Icons.Filled.Favorite),
        TabItem(AppTab.TCM, Icons.Outlined.LocalFlorist, Icons.Filled.LocalFlorist),
        TabItem(AppTab.CONSULTATION, Icons.Outlined.MedicalServices, Icons.Filled.MedicalServices),
        TabItem(AppTab.ENCYCLOPEDIA, Icons.Outlined.MenuBook, Icons.Filled.MenuBook)
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp),
        color = tcmBackground,
        tonalElevation = 0.dp
    ) {
        // Modifiers apply outside-in, so the bar's total height is the system navigation inset
        // plus 6 dp above and below plus the 56 dp content height, for example 68 dp when the
        // inset is zero.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 4.dp, vertical = 6.dp)
                .height(56.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is plain equality, so at most one entry is highlighted, and none is if
            // activeTab matches no listed tab.
            tabs.forEach { item ->
                val selected = activeTab == item.tab
                TcmNavTabItem(
                    item = item,
                    selected = selected,
                    onClick = { onTabChange(item.tab) }
                )
            }
        }
    }
}

@Composable
private fun TcmNavTabItem(
    item: TabItem,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Animates toward 1.08 when selected and back to 1.0 otherwise; a damping ratio below 1 lets
    // the spring overshoot slightly before it settles.
    val scale by animateFloatAsState(
        if (selected) 1.08f else 1.0f,
        spring(
            dampingRatio = 0.7f,
            stiffness = 400f
        ),
        label = "tabScale"
    )

    // clickable comes first, so the padding is part of the touch area; scale comes last and only
    // affects drawing, so a growing tab does not push its neighbours aside.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 4.dp)
            .scale(scale),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Unlike the scale, the switch from 20 to 22 dp does change layout size; the same selected
        // flag also picks the filled icon and the primary tint.
        Icon(
            imageVector = if (selected) item.activeIcon else item.icon,
            contentDescription = item.tab.label,
            modifier = Modifier.size(if (selected) 22.dp else 20.dp),
            tint = if (selected) tcmPrimary else tcmTextSecondary.copy(alpha = 0.6f)
        )
        Spacer(Modifier.height(2.dp))
        androidx.compose.material3.Text(
            text = item.tab.label,
            color = if (selected) tcmPrimary else tcmTextSecondary.copy(alpha = 0.6f),
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
