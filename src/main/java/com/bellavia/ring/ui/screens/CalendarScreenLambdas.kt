package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each property holds one shared composable lambda. It is created once when this object loads, so
 * callers reuse the same instance instead of allocating a new one on every recomposition.
 */
public object CalendarScreenLambdas {
  internal val recordTodayButtonContent: @Composable RowScope.() -> Unit = recordTodayLabel

  internal val ovulationDismissButtonContent: @Composable RowScope.() -> Unit = ovulationNoLabel

  internal val ovulationDialogTitle: @Composable () -> Unit = confirmOvulationTitle

  internal val analysisCloseButtonContent: @Composable RowScope.() -> Unit = cycleAnalysisCloseLabel

  internal val analysisDialogTitle: @Composable () -> Unit = cycleAnalysisTitle

  internal val previousMonthButtonContent: @Composable () -> Unit = previousMonthIcon

  internal val nextMonthButtonContent: @Composable () -> Unit = nextMonthIcon

  internal val phaseLegendContent: @Composable ColumnScope.() -> Unit = cyclePhaseLegend

  internal val periodStartedButtonContent: @Composable RowScope.() -> Unit = periodStartedLabel

  internal val periodEndedButtonContent: @Composable RowScope.() -> Unit = periodEndedLabel

  internal val ovulatedButtonContent: @Composable RowScope.() -> Unit = ovulatedLabel
}
