/*
 * Restores the TCM pattern from cache, then from the server when a token is present.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.AppState

internal suspend fun restoreWellnessTcm(token: String?) {
    AppState.restoreTcmFromCache()
    // 有登录令牌时再从服务端拉取中医证型
    if (!token.isNullOrBlank()) {
        hydrateTcmPatternFromServer(token)
    }
}
