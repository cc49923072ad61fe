/*
 * Builds the Material 3 Typography from private TextStyle values that all use the default font
 * family. Larger styles get heavier weights and tighter spacing, while the small label styles
 * widen their letter spacing. Typography places each style in its matching slot, and
 * BellaviaRingTheme in Theme.kt passes it to MaterialTheme.
 */
package com.bellavia.ring.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Display and large headline styles use weight 900 with negative letter spacing: -1sp at 36sp,
 * then -0.5sp for the 28sp and 24sp styles.
 */
private val displayLarge = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(900),
    fontSize = 36.sp,
    letterSpacing = (-1).sp,
    lineHeight = 44.sp
)

private val displayMedium = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(900),
    fontSize = 28.sp,
    letterSpacing = (-0.5).sp,
    lineHeight = 36.sp
)

private val headlineLarge = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(900),
    fontSize = 24.sp,
    letterSpacing = (-0.5).sp,
    lineHeight = 32.sp
)

private val headlineMedium = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(900),
    fontSize = 20.sp,
    lineHeight = 28.sp
)

private val headlineSmall = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 18.sp,
    lineHeight = 24.sp
)

private val titleLarge = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 16.sp,
    lineHeight = 24.sp
)

private val titleMedium = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 14.sp,
    lineHeight = 20.sp
)

private val titleSmall = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 12.sp,
    lineHeight = 16.sp
)

/**
 * Body styles use normal weight except bodySmall, which uses 500. Line heights of 22, 20 and 16sp
 * go with text sizes of 14, 13 and 12sp.
 */
private val bodyLarge = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 22.sp
)

private val bodyMedium = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Normal,
    fontSize = 13.sp,
    lineHeight = 20.sp
)

private val bodySmall = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(500),
    fontSize = 12.sp,
    lineHeight = 16.sp
)

/**
 * Letter spacing grows as labels shrink: 0.5sp at 11sp, 1sp at 10sp and 2sp at 9sp, and labelSmall
 * also rises to weight 900.
 */
private val labelLarge = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 11.sp,
    letterSpacing = 0.5.sp,
    lineHeight = 16.sp
)

private val labelMedium = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(700),
    fontSize = 10.sp,
    letterSpacing = 1.sp,
    lineHeight = 14.sp
)

private val labelSmall = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight(900),
    fontSize = 9.sp,
    letterSpacing = 2.sp,
    lineHeight = 12.sp
)

/**
 * displaySmall is not passed, so that slot keeps the library's default style rather than one
 * defined in this file.
 */
val Typography = Typography(
    displayLarge = displayLarge,
    displayMedium = displayMedium,
    headlineLarge = headlineLarge,
    headlineMedium = headlineMedium,
    headlineSmall = headlineSmall,
    titleLarge = titleLarge,
    titleMedium = titleMedium,
    titleSmall = titleSmall,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    bodySmall = bodySmall,
    labelLarge = labelLarge,
    labelMedium = labelMedium,
    labelSmall = labelSmall
)
