/*
 * Pairs a date string with a list of string pairs held as tasks.
 */
package com.bellavia.ring.ui.screens

data class WellnessEntry(
    val date: String,
    val tasks: List<Pair<String, String>>
)
