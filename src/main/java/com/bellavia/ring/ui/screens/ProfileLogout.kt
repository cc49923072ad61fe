package com.bellavia.ring.ui.screens

import android.content.Context

import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.PushManager
import com.bellavia.ring.push.PushService

/**
 * Suspends until the logout finishes, so call it from a coroutine. The push token is unregistered
 * first, while the login token is still stored.
 */
suspend fun logoutProfile(context: Context) {
    PushManager.unregisterToken(context, PushService.token(context))
    AuthManager.logout(context)
}
