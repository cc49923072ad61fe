/*
 * Turns pinch and drag gestures into zoom and pan, writing them into caller-held state that
 * positions the preview image.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectAcupointPreviewGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // Centroid and rotation are ignored.
    detectTransformGestures { _, pan, zoom, _ ->
        // Zoom is kept between 1x and 5x; at 1x the image is re-centred.
        val next = (scale.floatValue * zoom).coerceIn(1f, 5f)
        if (next <= 1f) {
            scale.floatValue = 1f
            offset.value = Offset.Zero
        } else {
            scale.floatValue = next
            // Pan adds to the previous offset, so drags accumulate while zoomed.
            offset.value = offset.value + pan
        }
    }
}
