package com.bellavia.ring.ui.screens

/**
 * Private top-level enum, so only code in this file can use it.
 */
private enum class TrendGranularity { DAY, WEEK, MONTH }
