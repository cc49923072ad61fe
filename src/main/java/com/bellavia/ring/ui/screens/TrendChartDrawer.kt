/*
 * Lets a chart be drawn by passing one object wherever a (DrawScope) -> Unit is expected. The
 * state holders themselves are stored rather than their values, so each draw reads their current
 * contents.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.text.SimpleDateFormat
import java.time.ZoneId

/**
 * Bundles every value the chart drawing needs into one function object. Each draw call passes them
 * all, plus the current DrawScope, to drawChart.
 */
internal class TrendChartDrawer(
    private val firstMillis: MutableLongState,
    private val secondMillis: MutableLongState,
    private val points: MutableList<Any?>,
    private val label: String,
    private val markers: List<Long?>,
    private val selected: MutableState<Any?>,
    private val zone: ZoneId,
    private val showGrid: Boolean,
    private val windowMillis: Long,
    private val samples: List<Any?>,
    private val minTime: Long,
    private val maxTime: Long,
    private val dayFormat: SimpleDateFormat,
    private val hourFormat: SimpleDateFormat,
    private val timeFormat: SimpleDateFormat,
    private val dragOffset: MutableState<Any?>
) : Function1<DrawScope, Unit> {
    override fun invoke(p1: DrawScope) {
        // Arguments go to drawChart by position, in constructor order with the DrawScope last;
        // adding or reordering a field means changing this call and drawChart's parameter list
        // together.
        drawChart(firstMillis, secondMillis, points, label, markers, selected, zone, showGrid, windowMillis, samples, minTime, maxTime, dayFormat, hourFormat, timeFormat, dragOffset, p1)
    }
}
