/*
 * AuthManager keeps the signed-in session in a preferences DataStore and passes authentication
 * calls to an AuthApi, choosing the mock or real implementation on each call from an application
 * flag. After a successful code, password or WeChat login, it reads the token, user id and
 * nickname from the response's data map, stores them, and then registers a push token. The profile
 * calls skip AuthApi: they read the stored token and call the "user-auth" cloud function directly.
 * Whether the user is logged in depends only on a stored token, and logout clears this store and
 * several other caches.
 */
package com.bellavia.ring.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bellavia.ring.RingHealthApplication
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.repository.HealthDataSyncRepository
import com.bellavia.ring.push.PushService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keep this the only DataStore on "bellavia_auth"; two active instances throw.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "bellavia_auth")

/**
 * 认证管理器（API 层）
 *
 * 封装 AuthApi，负责认证结果持久化到 DataStore。
 * Mock/Real 切换由 [RingHealthApplication.USE_MOCK_AUTH_API] 控制。
 */
object AuthManager {

    private val KEY_TOKEN = stringPreferencesKey("auth_token")
    private val KEY_USER_ID = stringPreferencesKey("user_id")
    private val KEY_NICKNAME = stringPreferencesKey("nickname")

    // A new instance is built on every call, so a change to the flag applies from the next request
    // onward.
    private fun authApi(): AuthApi =
        if (RingHealthApplication.USE_MOCK_AUTH_API) MockAuthApi() else RealAuthApi()

    // ---- Session 存取 ----

    suspend fun saveSession(context: Context, token: String, userId: String, nickname: String = "") {
        // All three keys are written in one edit transaction, so a reader never sees a new token
        // paired with an earlier user id.
        context.authDataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER_ID] = userId
            // The nickname is always written, even when empty, so a previous user's nickname is
            // overwritten rather than kept.
            prefs[KEY_NICKNAME] = nickname
        }
    }

    /** 兼容旧调用 */
    suspend fun saveToken(context: Context, token: String, userId: String) =
        saveSession(context, token, userId)

    // first() reads the current snapshot once instead of observing changes, and gives null when no
    // session has been saved.
    suspend fun getToken(context: Context): String? =
        context.authDataStore.data.map { it[KEY_TOKEN] }.first()

    suspend fun getUserId(context: Context): String? =
        context.authDataStore.data.map { it[KEY_USER_ID] }.first()

    suspend fun getNickname(context: Context): String =
        context.authDataStore.data.map { it[KEY_NICKNAME] ?: "" }.first()

    // Only the presence of a token counts here; the user id and any expiry are not checked.
    suspend fun isLoggedIn(context: Context): Boolean = getToken(context) != null

    suspend fun logout(context: Context) {
        // clear() removes every key in this store, not just the three session keys, and it runs
        // before the other caches are cleared.
        context.authDataStore.edit { it.clear() }
        SessionCache.clear(context)
        HealthDataSyncRepository.clearUserCreatedAt(context)
        // 清除首次注册埋点的待处理数据
        FirstRegistrationMetricsStore.clearPending(context)
    }

    // ---- API 调用 ----

    suspend fun sendSmsCode(phone: String): CloudBaseResponse =
        authApi().sendSmsCode(phone, "login")

    suspend fun loginByCode(context: Context, phone: String, code: String): CloudBaseResponse {
        val resp = authApi().loginByCode(phone, code)
        // The session is stored only on success, and the response is returned unchanged either
        // way.
        if (resp.isSuccess) saveSessionFrom(resp, context)
        return resp
    }

    suspend fun loginByPassword(context: Context, phone: String, password: String): CloudBaseResponse {
        val resp = authApi().loginByPassword(phone, password)
        if (resp.isSuccess) saveSessionFrom(resp, context)
        return resp
    }

    suspend fun resetPassword(phone: String, code: String, newPassword: String): CloudBaseResponse =
        authApi().resetPassword(phone, code, newPassword)

    suspend fun loginByWeChat(context: Context, code: String): CloudBaseResponse {
        val resp = authApi().loginByWeChat(code)
        if (resp.isSuccess) saveSessionFrom(resp, context)
        return resp
    }

    suspend fun register(phone: String, password: String, code: String): CloudBaseResponse =
        authApi().register(phone, password, code)

    suspend fun getProfile(context: Context): CloudBaseResponse {
        // When no token is stored, a local 401 response is returned and no network call is made.
        val token = getToken(context) ?: return CloudBaseResponse(401, "未登录")
        // 不经 AuthApi，直接调用 CloudBase 云函数
        return CloudBaseClient.callFunction("user-auth", mapOf(
            "action" to "get_profile", "token" to token
        ))
    }

    suspend fun updateProfile(
        context: Context,
        nickname: String? = null,
        birthYear: Int? = null,
        avgCycleLen: Int? = null,
        avgPeriodLen: Int? = null
    ): CloudBaseResponse {
        val token = getToken(context) ?: return CloudBaseResponse(401, "未登录")
        // Only non-null arguments are added to the map. For example, updateProfile(ctx, birthYear
        // = 1990) sends profile {"birthYear": 1990}, and a call with every argument null sends an
        // empty profile.
        val profile = mutableMapOf<String, Any>()
        nickname?.let { profile["nickname"] = it }
        birthYear?.let { profile["birthYear"] = it }
        avgCycleLen?.let { profile["avgCycleLen"] = it }
        avgPeriodLen?.let { profile["avgPeriodLen"] = it }
        return CloudBaseClient.callFunction("user-auth", mapOf(
            "action" to "update_profile", "token" to token, "profile" to profile
        ))
    }

    /** 兼容旧调用 */
    @Deprecated("请使用 sendSmsCode()", ReplaceWith("sendSmsCode(phone)"))
    suspend fun sendSmsOtp(phone: String): CloudBaseResponse = sendSmsCode(phone)

    @Deprecated("请使用 loginByCode()", ReplaceWith("loginByCode(context, phone, otp)"))
    suspend fun verifySmsOtp(context: Context, phone: String, otp: String): CloudBaseResponse =
        loginByCode(context, phone, otp)

    // ---- 内部辅助 ----

    private suspend fun saveSessionFrom(resp: CloudBaseResponse, context: Context) {
        // If data is not a map, or token or userId is missing or not a String, the method returns
        // without storing anything, while the caller still returns the successful response.
        val data = resp.data as? Map<*, *> ?: return
        val token = data["token"] as? String ?: return
        val userId = data["userId"] as? String ?: return
        val nickname = data["nickname"] as? String
        saveSession(context, token, userId, nickname ?: "")
        // Push registration runs only after the session has been written, and is skipped on any
        // early return above.
        PushManager.registerToken(context, PushService.token(context))
    }
}
