package com.bellavia.ring.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Visible only inside this file; each option carries separate foreground and background colors.
 */
private data class MoodOption(
    val id: String,
    val label: String,
    val emoji: String,
    val color: Color,
    val bgColor: Color
)
