/*
 * Holds a shichen's name, time range, meridian and short text, each defaulting to empty.
 */
package com.bellavia.ring.data

data class BodySummaryShichen(
    val name: String = "",
    val timeRange: String = "",
    val meridian: String = "",
    val shortText: String = ""
)
