/*
 * Wraps content in MaterialTheme with a fixed light scheme and the app Typography, ignoring system
 * dark mode. Outside previews it also paints the status bar with the page background and requests
 * dark bar icons.
 */
package com.bellavia.ring.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Built once at file level and shared by every call. Slots not passed here keep the
 * lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = TcmPrimary,
    onPrimary = TcmSurface,
    primaryContainer = TcmPrimaryLight,
    onPrimaryContainer = TcmTextPrimary, // 深字
    secondary = TcmSecondary,
    onSecondary = TcmSurface,
    secondaryContainer = TcmSecondaryLight,
    onSecondaryContainer = TcmTextPrimary, // 深字
    tertiary = TcmAccent,
    onTertiary = TcmSurface,
    background = TcmBackground,
    onBackground = TcmTextPrimary,
    surface = TcmCardBg,                 // 纯白
    onSurface = TcmTextPrimary,
    surfaceVariant = TcmCardBg,
    onSurfaceVariant = TcmTextSecondary,
    error = TcmAccent,
    outline = TcmDivider                 // 统一分隔线色
)

@Composable
fun BellaviaRingTheme(
    content: @Composable () -> Unit
) {
    // 始终使用浅色配色，忽略系统深色模式设置
    val view = LocalView.current
    // In a preview the view is in edit mode, so the window calls and the Activity cast below are
    // skipped.
    if (!view.isInEditMode) {
        // Runs after every successful composition and re-applies the bar settings each time.
        SideEffect {
            // Requires the view's context to be the Activity itself, because any other context
            // makes this cast throw.
            val window = (view.context as Activity).window
            // 将状态栏背景色设为页面背景色
            window.statusBarColor = TcmBackground.toArgb()
            // 统一使用深色图标（适合浅色背景）
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = true
        }
    }

    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content
    )
}
