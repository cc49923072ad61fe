/*
 * Enumerates four states, IDLE, LOADING, SUCCESS and ERROR, with no attached data.
 */
package com.bellavia.ring.ui.screens

internal enum class SubmitState {
    IDLE, LOADING, SUCCESS, ERROR
}
