/*
 * Ends the session by delegating to AuthManager.logout with the given context.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.network.AuthManager

/** 退出登录 */
suspend fun phoneAuthLogout(context: android.content.Context) {
    AuthManager.logout(context)
}
