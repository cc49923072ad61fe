// Stand-in for the push service (the vendor push SDK that hands the app its device push token, which
// can't be had here): token() hands one push token per install, made at the first call and kept in the
// app's own preferences. PushManager registers it with the backend (or its stand-in) through the cloud
// function push-manager after a login and unregisters it at 退出登录.
package com.bellavia.ring.push

import android.content.Context
import java.util.UUID

object PushService {
    fun token(context: Context): String {
        val prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: "push-${UUID.randomUUID()}".also { prefs.edit().putString("token", it).apply() }
    }
}
