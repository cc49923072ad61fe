package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import com.bellavia.ring.ui.theme.zhijiAccent
import kotlin.Function3

internal object ConsultationScreenSingletons1 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    if (changed and 81 != 16 || !composer.skipping) {
      // Colored with zhijiAccent. The skip check uses mask 81, so only changed values that mask to
      // 16 can skip.
      Text("知道了", color = zhijiAccent)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
