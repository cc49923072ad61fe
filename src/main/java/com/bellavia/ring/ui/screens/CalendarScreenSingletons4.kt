package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlin.Function3

internal object CalendarScreenSingletons4 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Same skip rule as the other row-scoped labels: masking with 81 must give exactly 16.
    if (changed and 81 != 16 || !composer.skipping) {
      Text("否")
    } else {
      composer.skipToGroupEnd()
    }
  }
}
