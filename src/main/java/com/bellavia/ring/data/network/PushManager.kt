/*
 * Sends push-token registration, push-token removal and notification-preference changes to the
 * cloud function "push-manager" through CloudBaseClient.callFunction. The "action" parameter picks
 * the operation. Every method first reads the login token from AuthManager with the given Context.
 * If that token is null, the method returns code 401 without calling anything, so callers must be
 * logged in first. The login token goes in the params map next to the operation's own fields, and
 * the object keeps no state apart from its log tag.
 */
package com.bellavia.ring.data.network

import android.content.Context
import android.util.Log

/**
 * 推送通知管理器
 *
 * 【功能】管理推送 Token 的注册、移除和通知偏好更新
 *
 * 【CloudBase 接入】
 * - 调用 CloudBase 云函数 push-manager
 * - 操作：register_token / unregister_token / update_preferences
 */
object PushManager {

    private const val TAG = "PushManager"

    /**
     * 注册推送 Token
     */
    suspend fun registerToken(context: Context, pushToken: String): CloudBaseResponse {
        val token = com.bellavia.ring.data.network.AuthManager.getToken(context)
            ?: return CloudBaseResponse(code = 401, message = "未登录")

        // Only the first 20 characters of the push token are logged; a shorter token is logged
        // whole.
        Log.d(TAG, "注册推送 Token: ${pushToken.take(20)}...")

        return com.bellavia.ring.data.network.CloudBaseClient.callFunction(
            fnName = "push-manager",
            params = mapOf(
                "action" to "register_token",
                "token" to token,
                "pushToken" to pushToken,
                "platform" to "android"
            )
        )
    }

    /**
     * 移除推送 Token
     */
    suspend fun unregisterToken(context: Context, pushToken: String): CloudBaseResponse {
        val token = com.bellavia.ring.data.network.AuthManager.getToken(context)
            ?: return CloudBaseResponse(code = 401, message = "未登录")

        // Unlike registration, only action, token and pushToken are sent here, with no "platform"
        // field.
        return com.bellavia.ring.data.network.CloudBaseClient.callFunction(
            fnName = "push-manager",
            params = mapOf(
                "action" to "unregister_token",
                "token" to token,
                "pushToken" to pushToken
            )
        )
    }

    /**
     * 更新通知偏好
     */
    suspend fun updatePreferences(
        context: Context,
        periodReminder: Boolean = true,
        ovulationReminder: Boolean = true,
        dailyTips: Boolean = true,
        reminderDaysBefore: Int = 3
    ): CloudBaseResponse {
        val token = com.bellavia.ring.data.network.AuthManager.getToken(context)
            ?: return CloudBaseResponse(code = 401, message = "未登录")

        // Every preference field is always sent. A call that passes only dailyTips = false
        // therefore also sends periodReminder and ovulationReminder as true and reminderDaysBefore
        // as 3.
        return com.bellavia.ring.data.network.CloudBaseClient.callFunction(
            fnName = "push-manager",
            params = mapOf(
                "action" to "update_preferences",
                "token" to token,
                "periodReminder" to periodReminder,
                "ovulationReminder" to ovulationReminder,
                "dailyTips" to dailyTips,
                "reminderDaysBefore" to reminderDaysBefore
            )
        )
    }
}
