package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp
import kotlin.Function3

internal object CalendarScreenSingletons3 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // This skips only when the masked flags equal 16 and the composer allows skipping. Otherwise
    // the label is emitted.
    if (changed and 81 != 16 || !composer.skipping) {
      Text("已排卵", fontSize = 12.sp)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
