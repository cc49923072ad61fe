/*
 * Exposes a cycle-length MutableState as a callable composable that gives StepperWithSliderControl
 * its value, a day label and bounds 20 to 45, and stores every change.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CycleLengthStepper(
    private val cycleLengthState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val cycleLength = cycleLengthState.value
        StepperWithSliderControl(cycleLength, "天", 20, 45, remember<(Int) -> Unit> { { cycleLengthState.value = it } })
    }
}
