package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Each option carries separate foreground and background colors.
 */
internal data class MoodOption(
    val id: String,
    val label: String,
    val emoji: String,
    val color: Color,
    val bgColor: Color
)
