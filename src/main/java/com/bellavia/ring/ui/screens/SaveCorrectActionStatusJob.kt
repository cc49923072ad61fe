/*
 * Writes the current correction action status string into LocalCache under a fixed key.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.bellavia.ring.data.LocalCache

internal fun saveCorrectActionStatusJob(correctActionStatus: MutableState<String>) {
    LocalCache.put("tcm_correct_action_status", correctActionStatus.value)
}
