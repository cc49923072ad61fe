/*
 * Supplies an outlined search icon tinted with the secondary text color.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.TcmTextSecondary

/**
 * A null content description makes the icon decorative, so accessibility services skip it, unlike
 * clearPatientSearchIcon.
 */
internal val patientSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null,
        tint = TcmTextSecondary,
    )
}
