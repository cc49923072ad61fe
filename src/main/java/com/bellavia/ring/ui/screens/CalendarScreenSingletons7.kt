package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import kotlin.Function2

internal object CalendarScreenSingletons7 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Masking with 11 must give exactly 2 before skipping. Any other flag combination recomposes
    // the heading.
    if (changed and 11 != 2 || !composer.skipping) {
      Text("本次周期变化分析", fontWeight = FontWeight.SemiBold)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
