package com.bellavia.ring.ui.screens

/**
 * Granularity of the metric trend dialog: day, week or month.
 */
internal enum class TrendGranularity { DAY, WEEK, MONTH }
