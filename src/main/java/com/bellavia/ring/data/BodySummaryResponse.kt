/*
 * Groups a body summary's status, text and timestamp with optional shichen and metrics parts;
 * every field has a default.
 */
package com.bellavia.ring.data

data class BodySummaryResponse(
    val statusTag: String = "",
    val statusCode: String = "",
    val summaryText: String = "",
    val shichen: BodySummaryShichen? = null,
    val metrics: BodySummaryMetrics? = null,
    val generatedAt: String = ""
)
