/*
 * Turns the ring status row into a tappable list item on a coloured surface. Each tap first checks
 * the ring scan permissions. If they are missing, the tap hands the pending-action and dialog
 * state holders to requestRingScanPermissions with OPEN_SHEET and stops there. Otherwise it
 * records an analytics click and sets showRingSheetState to true.
 */
package com.bellavia.ring.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.sdk.RingConnectionStatus
import com.bellavia.ring.sdk.RingPermissions
import com.bellavia.ring.ui.theme.tcmCardBg

internal class RingStatusCardItem(
    private val connectionStatusState: MutableState<RingConnectionStatus>,
    private val context: Context,
    private val pendingRingPermissionActionState: MutableState<RingPermissionPendingAction?>,
    private val showLocationPermissionDialogState: MutableState<Boolean>,
    private val showRingSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // clickable comes after both paddings in the chain, so the padding area lies outside the
        // touch target. The background uses a fixed light colour when connected and tcmCardBg
        // otherwise.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp)
                .clickable {
                    // The check runs on every tap, so permissions revoked after an earlier
                    // successful tap are still caught.
                    if (!RingPermissions.hasRingScanPermissions(context)) {
                        // The early return skips both the analytics call and the sheet opening on
                        // this tap; only the pending action and dialog state are handed over.
                        requestRingScanPermissions(
                            pendingActionSetter = pendingRingPermissionActionState,
                            permissionDialogSetter = showLocationPermissionDialogState,
                            pendingAction = RingPermissionPendingAction.OPEN_SHEET,
                        ); return@clickable
                    }
                    // Tracked only on taps that pass the permission check, so blocked taps are
                    // never counted.
                    AnalyticsTracker.track("click", "Monitoring", "打开指环管理")
                    // This code only ever sets the flag to true; nothing here sets it back to
                    // false.
                    showRingSheetState.value = true
                },
            shape  = RoundedCornerShape(12.dp),
            color  = if (connectionStatusState.value.isConnected)
                         Color(0xFFE8F5E9) else tcmCardBg,
        ) { RingStatusCardContent(connectionStatusState)() }
    }
}
