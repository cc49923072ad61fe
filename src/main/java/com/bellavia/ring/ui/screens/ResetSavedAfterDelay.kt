/*
 * Waits two seconds, then clears the saved flag; a cancel during the wait leaves it set.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetSavedAfterDelay(isSaved: MutableState<Boolean>) {
    delay(2000)
    isSaved.value = false
}
