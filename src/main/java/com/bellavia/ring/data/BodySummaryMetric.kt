/*
 * Every field has a default, so a no-argument instance is valid.
 */
package com.bellavia.ring.data

data class BodySummaryMetric(
    val code: String = "",
    val state: String = "",
    val desc: String? = null,
    val value: Double? = null,
    val baseline: Double? = null
)
