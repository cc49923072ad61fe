package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import com.bellavia.ring.ui.theme.inkColor
import kotlin.Function2

internal object CalendarScreenSingletons9 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    if (changed and 11 != 2 || !composer.skipping) {
      // Mirrors the previous-month arrow: the 30% alpha tint is fixed here too, so no state can
      // alter it.
      Icon(Icons.Filled.ChevronRight, contentDescription = "下月", tint = inkColor.copy(alpha = 0.3f))
    } else {
      composer.skipToGroupEnd()
    }
  }
}
