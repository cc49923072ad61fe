package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

/** 记下授权后要继续的操作，并打开权限说明弹窗（由弹窗发起系统授权） */
internal fun requestRingScanPermissions(
    pendingActionSetter: MutableState<RingPermissionPendingAction?>,
    permissionDialogSetter: MutableState<Boolean>,
    pendingAction: RingPermissionPendingAction,
) {
    pendingActionSetter.value = pendingAction
    permissionDialogSetter.value = true
}
