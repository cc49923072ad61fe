package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.bellavia.ring.data.DoctorTab

/**
 * Pairs a DoctorTab value with two ImageVector icons, icon and activeIcon, for that tab.
 */
internal data class DoctorTabItem(
    val tab: DoctorTab,
    val icon: ImageVector,
    val activeIcon: ImageVector
)
