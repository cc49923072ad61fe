package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp
import kotlin.Function3

internal object CalendarScreenSingletons2 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // With mask 81, changed 16 may skip. Changed 17 masks to 17, not 16, so the text is drawn
    // again.
    if (changed and 81 != 16 || !composer.skipping) {
      Text("月经走了", fontSize = 12.sp)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
