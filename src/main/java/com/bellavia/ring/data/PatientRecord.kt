/*
 * Holds one dated entry with its type and summary, with the date kept as a string.
 */
package com.bellavia.ring.data

data class PatientRecord(
    val date: String,
    val type: String,
    val summary: String,
)
