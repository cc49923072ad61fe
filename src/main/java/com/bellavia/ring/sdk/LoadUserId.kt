/*
 * Fetches the stored user id via AuthManager using the SDK context; the result is nullable.
 */
package com.bellavia.ring.sdk

import com.bellavia.ring.data.network.AuthManager

internal suspend fun RingSDK.loadUserId(): String? = AuthManager.getUserId(context)
