/*
 * Wraps OrganScanDialogBody in a rounded Material3 surface with the theme's surface color and
 * tonal elevation. It passes progress, onCancel and scaleDelegate through unchanged.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

internal class OrganScanDialogSurface(private val progress: Int, private val onCancel: () -> Unit, private val scaleDelegate: State<Float>) {
    @Composable
    operator fun invoke() {
        // The body object is created and invoked at once on each composition.
        androidx.compose.material3.Surface(shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp), color = androidx.compose.material3.MaterialTheme.colorScheme.surface, tonalElevation = 6.dp, content = {
            com.bellavia.ring.ui.screens.OrganScanDialogBody(progress, onCancel, scaleDelegate)()
        })
    }
}
