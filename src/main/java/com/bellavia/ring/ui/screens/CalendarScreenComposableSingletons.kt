package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each property holds one shared composable lambda. It is created once when this object loads, so
 * callers reuse the same instance instead of allocating a new one on every recomposition.
 */
public object `ComposableSingletons$CalendarScreenKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = recordTodayLabel

  internal val lambda_2: @Composable RowScope.() -> Unit = ovulationNoLabel

  internal val lambda_3: @Composable () -> Unit = confirmOvulationTitle

  internal val lambda_4: @Composable RowScope.() -> Unit = cycleAnalysisCloseLabel

  internal val lambda_5: @Composable () -> Unit = cycleAnalysisTitle

  internal val lambda_6: @Composable () -> Unit = previousMonthIcon

  internal val lambda_7: @Composable () -> Unit = nextMonthIcon

  internal val lambda_8: @Composable ColumnScope.() -> Unit = cyclePhaseLegend

  internal val lambda_9: @Composable RowScope.() -> Unit = periodStartedLabel

  /**
   * Property numbering does not follow the Singletons numbering: lambda_10 and lambda_11 wrap
   * periodEndedLabel and ovulatedLabel.
   */
  internal val lambda_10: @Composable RowScope.() -> Unit = periodEndedLabel

  internal val lambda_11: @Composable RowScope.() -> Unit = ovulatedLabel
}
