package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each property holds one shared composable lambda. It is created once when this object loads, so
 * callers reuse the same instance instead of allocating a new one on every recomposition.
 */
public object `ComposableSingletons$CalendarScreenKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = CalendarScreenSingletons1

  internal val lambda_2: @Composable RowScope.() -> Unit = CalendarScreenSingletons4

  internal val lambda_3: @Composable () -> Unit = CalendarScreenSingletons5

  internal val lambda_4: @Composable RowScope.() -> Unit = CalendarScreenSingletons6

  internal val lambda_5: @Composable () -> Unit = CalendarScreenSingletons7

  internal val lambda_6: @Composable () -> Unit = CalendarScreenSingletons8

  internal val lambda_7: @Composable () -> Unit = CalendarScreenSingletons9

  internal val lambda_8: @Composable ColumnScope.() -> Unit = CalendarScreenSingletons10

  internal val lambda_9: @Composable RowScope.() -> Unit = CalendarScreenSingletons11

  /**
   * Property numbering does not follow the Singletons numbering: lambda_10 and lambda_11 wrap
   * CalendarScreenSingletons2 and 3.
   */
  internal val lambda_10: @Composable RowScope.() -> Unit = CalendarScreenSingletons2

  internal val lambda_11: @Composable RowScope.() -> Unit = CalendarScreenSingletons3
}
