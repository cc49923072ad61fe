/*
 * Exposes a period-length MutableState as a callable composable that gives
 * StepperWithSliderControl its value, a day label and bounds 1 to 10, and stores every change.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PeriodLengthStepper(
    private val periodLengthState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val periodLength = periodLengthState.value
        StepperWithSliderControl(periodLength, "天", 1, 10, remember<(Int) -> Unit> { { periodLengthState.value = it } })
    }
}
