package com.bellavia.ring.ui.screens

/**
 * Private to this file, so only code here can refer to these values.
 */
private enum class RingPermissionPendingAction {
    OPEN_SHEET,
    START_SCAN
}
