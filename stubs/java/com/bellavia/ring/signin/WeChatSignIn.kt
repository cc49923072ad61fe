// Stand-in for WeChat sign-in (the WeChat app's authorization, which can't be had here): instead of
// switching to the WeChat app, authorize() hands back the authorization code at once. The code names
// the WeChat account: the system property bellavia.wechat.account, else one account per install.
// The backend (or its stand-in) exchanges the code for a session at /api/auth/login/wechat.
package com.bellavia.ring.signin

import android.content.Context
import android.provider.Settings

object WeChatSignIn {
    fun authorize(context: Context): String =
        System.getProperty("bellavia.wechat.account")
            ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: context.packageName
}
