/*
 * Private value record holding a name, meridian, covered flag and step count.
 */
package com.bellavia.ring.ui.screens

private data class ExerciseShichenEntry(
    val name: String,
    val meridian: String,
    val covered: Boolean,
    val steps: Int
)
