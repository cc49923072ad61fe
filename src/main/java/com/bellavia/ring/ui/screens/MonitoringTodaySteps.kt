/*
 * Reads today's step count from the SDK. It yields null when the SDK receiver is null.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.sdk.RingSDK

internal suspend fun RingSDK?.loadTodaySteps(): Int? = this?.getTodayMaxSteps()
