package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlin.Function3

internal object CalendarScreenSingletons6 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // The scope is unused. The check only decides whether this button label can be skipped.
    if (changed and 81 != 16 || !composer.skipping) {
      Text("关闭")
    } else {
      composer.skipToGroupEnd()
    }
  }
}
