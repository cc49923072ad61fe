package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import kotlin.Function2

internal object CalendarScreenSingletons5 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // There is no scope parameter here, so the mask is 11. Changed 2 may skip; changed 3 masks to
    // 3 and redraws.
    if (changed and 11 != 2 || !composer.skipping) {
      Text("确认排卵", fontWeight = FontWeight.SemiBold)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
