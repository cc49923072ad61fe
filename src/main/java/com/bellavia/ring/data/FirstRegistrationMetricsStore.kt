/*
 * Tracks, in private SharedPreferences, one pending flag tied to a single user id, plus a
 * permanent done key per user. Marking pending stores that id. isPending needs the flag, a
 * matching id and no done key. markDone sets the done key and clears the flag, while clearPending
 * only clears the flag.
 */
package com.bellavia.ring.data

import android.content.Context
import android.content.SharedPreferences

object FirstRegistrationMetricsStore {
    private const val PREFS_NAME = "qzr_first_reg_metrics_prefs"
    private const val KEY_PENDING = "pending"
    private const val KEY_DONE_PREFIX = "done_"
    private const val KEY_PENDING_USER_ID = "pending_user_id"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun isDone(context: Context, userId: String): Boolean =
        userId.isNotBlank() && prefs(context).getBoolean(KEY_DONE_PREFIX + userId, false)

    /** 服务器历史为空时标记为待处理，并记录用户 id。 */
    fun markPendingAfterEmptyServerHistory(context: Context, userId: String) {
        // A user already marked done never becomes pending again, and marking a second user
        // replaces the stored id.
        if (userId.isBlank() || isDone(context, userId)) return
        prefs(context).edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_PENDING_USER_ID, userId)
            .apply()
    }

    fun isPending(context: Context, userId: String?): Boolean {
        if (userId.isNullOrBlank()) return false
        val p = prefs(context)
        if (!p.getBoolean(KEY_PENDING, false)) return false
        // If user B was marked after user A, the stored id is B's, so A is no longer pending.
        if (p.getString(KEY_PENDING_USER_ID, null) != userId) return false
        return !p.getBoolean(KEY_DONE_PREFIX + userId, false)
    }

    fun markDone(context: Context, userId: String) {
        if (userId.isBlank()) return
        prefs(context).edit()
            .putBoolean(KEY_DONE_PREFIX + userId, true)
            .putBoolean(KEY_PENDING, false)
            .remove(KEY_PENDING_USER_ID)
            .apply()
    }

    fun clearPending(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING)
            .remove(KEY_PENDING_USER_ID)
            .apply()
    }
}
