package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp
import kotlin.Function3

internal object CalendarScreenSingletons11 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if (changed and 81 != 16 || !composer.skipping) {
      // Masking with 81 must give 16 to skip. For example, changed 0 masks to 0 and the label is
      // drawn.
      Text("月经来了", fontSize = 12.sp)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
