package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Function2
import kotlin.Function3

/**
 * Each property holds one shared composable lambda. It is created once when this object loads, so
 * callers reuse the same instance instead of allocating a new one on every recomposition.
 */
public object `ComposableSingletons$CalendarScreenKt` {
  /**
   * The integer keys identify each group to the runtime and must stay distinct. false marks the
   * lambda untracked, so it recomposes only along with its caller.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-22551701, false, CalendarScreenSingletons1) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1979334569, false, CalendarScreenSingletons4) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-203601468, false, CalendarScreenSingletons5) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(138539554, false, CalendarScreenSingletons6) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-2051594693, false, CalendarScreenSingletons7) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-595089171, false, CalendarScreenSingletons8) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
    composableLambdaInstance(606096342, false, CalendarScreenSingletons9) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function3<ColumnScope, Composer, Int, Unit> =
    composableLambdaInstance(-1791876283, false, CalendarScreenSingletons10) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1045885276, false, CalendarScreenSingletons11) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Property numbering does not follow the Singletons numbering: lambda_10 and lambda_11 wrap
   * CalendarScreenSingletons2 and 3.
   */
  internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1586107675, false, CalendarScreenSingletons2) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1282250140, false, CalendarScreenSingletons3) as Function3<RowScope, Composer, Int, Unit>
}
