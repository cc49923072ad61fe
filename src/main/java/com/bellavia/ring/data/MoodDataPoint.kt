/*
 * Holds one day's mood and HRV scores with its cycle-phase label.
 */
package com.bellavia.ring.data

data class MoodDataPoint(val day: Int, val moodScore: Float, val hrvScore: Float, val phase: String)
