/*
 * Wraps a birth-year MutableState in a callable composable that passes YearStepperControl the
 * current year and bounds 1950 and 2010, writing each picked year back into that state.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BirthYearStepper(
    private val birthYearState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val birthYear = birthYearState.value
        YearStepperControl(birthYear, 1950, 2010, remember<(Int) -> Unit> { { birthYearState.value = it } })
    }
}
