/*
 * Gives the height of a synthetic ECG trace at one point of a heartbeat cycle.
 */
package com.bellavia.ring.ui.screens

import kotlin.math.exp

/**
 * 一个心跳周期内的心电波形（phase 0..1）：P 波、QRS 波群、T 波，基线为 0，R 峰为 1。
 */
internal fun ecgSample(phase: Float): Float {
    // Gaussian bump: equals height at center and falls to about 61% one width away.
    fun wave(center: Float, width: Float, height: Float) =
        height * exp(-((phase - center) * (phase - center)) / (2f * width * width))
    return wave(0.20f, 0.030f, 0.15f) +
        wave(0.36f, 0.010f, -0.15f) +
        wave(0.40f, 0.012f, 1.0f) +
        wave(0.44f, 0.010f, -0.30f) +
        wave(0.68f, 0.050f, 0.30f)
}
