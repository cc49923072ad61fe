package com.bellavia.ring

import androidx.compose.runtime.Composable
import com.bellavia.ring.ui.theme.BellaviaRingTheme

/** Activity 的根界面：应用主题包裹 RootApp。 */
@Composable
fun MainActivityUI() {
    BellaviaRingTheme {
        RootApp()
    }
}
