package com.bellavia.ring.ui.screens

import android.content.Context

import com.bellavia.ring.data.network.AuthManager

/**
 * Suspends until the logout finishes, so call it from a coroutine.
 */
suspend fun logoutProfile(context: Context) {
    AuthManager.logout(context)
}
