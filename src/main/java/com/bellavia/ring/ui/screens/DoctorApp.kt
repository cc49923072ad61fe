/*
 * Builds the doctor-side shell: a tab content area above a bottom navigation bar, with a
 * full-screen chat overlay that can cover both. The selected tab is held here, and the nav bar
 * reports taps back through onTabChange. AnimatedContent then swaps the screen, sliding in a
 * direction that follows the enum order. The patient list opens chat by storing a consultation id
 * and then raising the visibility flag. The back key or the chat's own close callback lowers that
 * flag again, and the same token is handed unchanged to every screen and to the chat.
 */
package com.bellavia.ring.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.data.DoctorTab
import com.bellavia.ring.ui.theme.TcmBackground
import com.bellavia.ring.ui.theme.TcmCardBg
import com.bellavia.ring.ui.theme.TcmPrimary
import com.bellavia.ring.ui.theme.TcmPrimaryLight
import com.bellavia.ring.ui.theme.TcmTextSecondary

@Composable
fun DoctorApp(
    token: String? = null,
    onSwitchRole: () -> Unit,
) {
    // Held with remember, so the selected tab survives recomposition but not a configuration
    // change; it starts on DASHBOARD each time this composable enters composition.
    var activeTab by remember { mutableStateOf(DoctorTab.DASHBOARD) }

    // 聊天覆盖层状态
    var showChat by remember { mutableStateOf(false) }
    // The id is never cleared when chat closes, so the exit animation still renders the chat for
    // the same consultation. The overlay's visibility check also keeps it hidden until some id has
    // been stored.
    var chatConsultationId by remember { mutableStateOf("") }

    // 返回键关闭聊天覆盖层
    BackHandler(enabled = showChat) { showChat = false }

    // Box stacks its children, so the overlay declared after the Column is drawn on top of both
    // the tab content and the nav bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TcmBackground),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content only the height left after the nav bar is measured,
            // so the bar is never pushed off screen.
            Box(modifier = Modifier.weight(1f)) {
                // The slide direction compares enum ordinals. For example, DASHBOARD (0) to INCOME
                // (2) gives 2 > 0, so Start is used, while INCOME back to DASHBOARD uses End,
                // which reverses the motion.
                AnimatedContent(
                    targetState = activeTab,
                    transitionSpec = {
                        val direction = if (targetState.ordinal > initialState.ordinal) AnimatedContentTransitionScope.SlideDirection.Start else AnimatedContentTransitionScope.SlideDirection.End
                        (slideIntoContainer(direction) + fadeIn()) togetherWith (slideOutOfContainer(direction) + fadeOut())
                    },
                    label = "doctor_tab",
                ) { tab ->
                    when (tab) {
                        DoctorTab.DASHBOARD -> DoctorDashboardScreen(token, onSwitchRole)
                        // The id is assigned before showChat becomes true, so the overlay's
                        // combined condition holds in the same recomposition.
                        DoctorTab.PATIENTS -> DoctorPatientListScreen(
                            token = token,
                            onChatClick = { cId ->
                                chatConsultationId = cId
                                showChat = true
                            },
                        )
                        DoctorTab.INCOME -> DoctorIncomeScreen(token)
                        DoctorTab.CORRECTION -> DoctorCorrectionScreen(token)
                    }
                }
            }
            // The nav bar only reports a tapped tab; activeTab changes here, which both restyles
            // the bar and retargets AnimatedContent.
            DoctorBottomNavBar(
                activeTab = activeTab,
                onTabChange = { activeTab = it },
            )
        }

        // 聊天覆盖层
        AnimatedVisibility(
            visible = showChat && chatConsultationId.isNotEmpty(),
            modifier = Modifier.fillMaxSize(),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            // isDoctor is fixed to true because this overlay exists only inside the doctor shell;
            // onClose lowers the flag and leaves the id untouched.
            DoctorChatScreen(
                consultationId = chatConsultationId,
                token = token,
                isDoctor = true,
                onClose = { showChat = false },
            )
        }
    }
}

// ---- 底部 4-Tab 导航栏（图标+标签）----

@Composable
private fun DoctorBottomNavBar(
    activeTab: DoctorTab,
    onTabChange: (DoctorTab) -> Unit,
) {
    // List order sets the left-to-right order of the buttons. Each entry pairs a tab with its
    // outline icon, shown when idle, and its filled icon, shown when selected.
    val tabs = listOf(
        DoctorTabItem(DoctorTab.DASHBOARD, Icons.Outlined.BarChart, Icons.Filled.BarChart),
        DoctorTabItem(DoctorTab.PATIENTS, Icons.Outlined.PeopleAlt, Icons.Filled.PeopleAlt),
        DoctorTabItem(DoctorTab.INCOME, Icons.Outlined.AccountBalanceWallet, Icons.Filled.AccountBalanceWallet),
        DoctorTabItem(DoctorTab.CORRECTION, Icons.Outlined.Tune, Icons.Filled.Tune),
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
            ),
        color = TcmCardBg,
        tonalElevation = 0.dp,
    ) {
        // navigationBarsPadding sits before the fixed 60dp height, so the system bar inset is
        // added below the buttons instead of squeezing them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .height(60.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (item in tabs) {
                val selected = activeTab == item.tab
                // The click lambda is reused while onTabChange and item equal the keys from the
                // previous composition, so an unchanged item does not get a new callback on every
                // recomposition.
                val onClick = remember(onTabChange, item) { { onTabChange(item.tab) } }
                DoctorTabItemView(item, selected, onClick)
            }
        }
    }
}

@Composable
private fun DoctorTabItemView(
    item: DoctorTabItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The spring scales the selected item to 1.06 and back to 1.0. With damping 0.7 it slightly
    // overshoots before settling.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.06f else 1.0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "doctorTabScale",
    )

    // clickable comes first, so the touch area includes the padding. scale comes after the padding
    // and resizes only the icon and label, not the hit area.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 4.dp)
            .scale(iconScale),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val label = item.tab.label

        // A selected tab draws its filled icon inside a tinted rounded pill. An unselected tab
        // draws the outline icon at 55% alpha with no background.
        if (selected) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = TcmPrimaryLight,
            ) {
                Icon(
                    imageVector = item.activeIcon,
                    contentDescription = label,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .size(22.dp),
                    tint = TcmPrimary,
                )
            }
        } else {
            Icon(
                imageVector = item.icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = TcmTextSecondary.copy(alpha = 0.55f),
            )
        }

        Spacer(modifier = Modifier.height(2.dp))

        // The label color and weight follow the same selected flag as the icon, so both switch
        // together on each tap.
        Text(
            text = label,
            color = if (selected) TcmPrimary else TcmTextSecondary.copy(alpha = 0.55f),
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
