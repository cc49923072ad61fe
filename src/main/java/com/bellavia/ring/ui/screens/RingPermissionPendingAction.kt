package com.bellavia.ring.ui.screens

/**
 * What to do once the ring scan permissions are granted.
 */
internal enum class RingPermissionPendingAction {
    OPEN_SHEET,
    START_SCAN
}
