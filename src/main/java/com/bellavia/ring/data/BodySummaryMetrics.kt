/*
 * Groups seven optional metric entries; any not supplied stays null, so readers must handle
 * absence.
 */
package com.bellavia.ring.data

data class BodySummaryMetrics(
    val hrv: BodySummaryMetric? = null,
    val hr: BodySummaryMetric? = null,
    val temp: BodySummaryMetric? = null,
    val spo2: BodySummaryMetric? = null,
    val stress: BodySummaryMetric? = null,
    val sleep: BodySummaryMetric? = null,
    val steps: BodySummaryMetric? = null
)
