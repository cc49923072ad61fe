/*
 * Holds standard sleep shichen coverage entries plus optional coreNight and deepNight entries,
 * which may be null.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.SleepShichenCoverage

internal data class ShichenCoverageLayout(
    val standard: List<SleepShichenCoverage>,
    val coreNight: SleepShichenCoverage?,
    val deepNight: SleepShichenCoverage?,
)
