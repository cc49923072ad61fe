/*
 * Records one day's entries; every field except date has a default, so a log can be built from its
 * date alone.
 */
package com.bellavia.ring.data

data class DailyLog(
    val date: String,
    val flow: FlowLevel = FlowLevel.NONE,
    val painScore: Int = 0,
    val painTypes: List<PainType> = emptyList(),
    val bloodColor: BloodColor = BloodColor.RED,
    val bloodClots: BloodClots = BloodClots.NONE,
    val mood: String = "calm",
)
