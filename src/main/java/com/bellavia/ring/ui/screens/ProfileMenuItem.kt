/*
 * Immutable profile menu entry holding an icon, a label and subtitle text.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class ProfileMenuItem(val icon: ImageVector, val label: String, val sub: String)
