/*
 * Holds one day's cycle log as an immutable value, where a null Boolean means the question went
 * unanswered rather than no.
 */
package com.bellavia.ring.data

import java.time.LocalDate

/**
 * Defaults describe a blank day with no flow, zero pain, no clots and empty text, so a record can
 * start from just its date.
 */
data class DailyRecord(
    val date: LocalDate,
    val hadPeriod: Boolean? = null,
    val ovulated: Boolean? = null,
    val flowLevel: FlowLevel = FlowLevel.NONE,
    val painScore: Int = 0,
    val bloodColor: BloodColor = BloodColor.RED,
    val bloodClots: BloodClots = BloodClots.NONE,
    val symptoms: List<String> = emptyList(),
    val mood: TcmMood? = null,
    val hadSex: Boolean? = null,
    val usedContraception: Boolean? = null,
    val medication: String = "",
    val notes: String = ""
)
