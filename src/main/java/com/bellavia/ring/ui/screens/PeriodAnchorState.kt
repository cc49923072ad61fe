/*
 * Mutable holder for a derived period start and a next-period hint date.
 */
package com.bellavia.ring.ui.screens

import java.time.LocalDate

internal class PeriodAnchorState(
    var derivedPeriodStart: LocalDate?,
    var derivedNextPeriodHint: LocalDate?
)
