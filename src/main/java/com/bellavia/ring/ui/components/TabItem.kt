/*
 * Pairs an AppTab with an icon and a separate active-state icon.
 */
package com.bellavia.ring.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.bellavia.ring.data.AppTab

internal data class TabItem(
    val tab: AppTab,
    val icon: ImageVector,
    val activeIcon: ImageVector
)
