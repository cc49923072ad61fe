/*
 * Keeps the chosen role and the user's cycle profile in one private SharedPreferences file, and
 * also builds the same profile type from a cloud JSON payload. The profile writer and both readers
 * share one rule: a birth year of zero or below means "no profile". Both readers also use the same
 * fallbacks: a last period 14 days ago, a 5-day period and a 28-day cycle. Writes go through
 * apply, so they are queued rather than written at once. Saving a profile also copies the birth
 * year into LocalCache.
 */
package com.bellavia.ring.data.network

import android.content.Context
import android.content.SharedPreferences

import com.bellavia.ring.data.AppRole
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.UserProfile

import java.time.LocalDate

import org.json.JSONObject

/**
 * 会话与档案的本地缓存（SharedPreferences）。
 * 负责：
 *  - 保存/读取身份角色（USER / DOCTOR）
 *  - 保存/读取用户档案（可从云端返回结果解析）
 */
object SessionCache {

    private const val PREFS_NAME = "qz_session_cache"
    private const val KEY_ROLE = "role"
    private const val KEY_BIRTH_YEAR = "birth_year"
    private const val KEY_LAST_PERIOD = "last_period_date"
    private const val KEY_PERIOD_LEN = "period_length"
    private const val KEY_CYCLE_LEN = "cycle_length"

    /**
     * Every method reopens this same file, and MODE_PRIVATE keeps it to this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Role ──

    fun saveRole(context: Context, role: AppRole) {
        // The enum name is stored as text and loadRole matches it back by string, so renaming an
        // AppRole constant would make saved roles load as null.
        prefs(context).edit().putString(KEY_ROLE, role.name).apply()
    }

    fun loadRole(context: Context): AppRole? {
        val raw = prefs(context).getString(KEY_ROLE, null)
        // An absent or unrecognised value gives null instead of throwing.
        return when (raw) {
            "USER" -> AppRole.USER
            "DOCTOR" -> AppRole.DOCTOR
            else -> null
        }
    }

    // ── Profile ──

    fun saveProfile(context: Context, profile: UserProfile) {
        // On an invalid profile nothing is written, so any earlier stored profile stays and
        // LocalCache is not updated.
        if (profile.birthYear <= 0) return // 跳过无效档案
        prefs(context).edit()
            .putInt(KEY_BIRTH_YEAR, profile.birthYear)
            .putString(KEY_LAST_PERIOD, profile.lastPeriodDate.toString())
            .putInt(KEY_PERIOD_LEN, profile.periodLength)
            .putInt(KEY_CYCLE_LEN, profile.cycleLength)
            .apply()
        // Also sync birth year to LocalCache
        LocalCache.put("user_birth_year", profile.birthYear.toString())
    }

    fun loadProfile(context: Context): UserProfile? {
        val p = prefs(context)
        val birthYear = p.getInt(KEY_BIRTH_YEAR, 0)
        // The default of 0 means a profile that was never saved returns null, which matches
        // saveProfile's guard.
        if (birthYear <= 0) return null
        return UserProfile(
            birthYear = birthYear,
            // 日期缺失或无法解析时回退到 14 天前
            lastPeriodDate = runCatching {
                LocalDate.parse(p.getString(KEY_LAST_PERIOD, null) ?: "")
            }.getOrElse { LocalDate.now().minusDays(14) },
            periodLength = p.getInt(KEY_PERIOD_LEN, 5),
            cycleLength = p.getInt(KEY_CYCLE_LEN, 28),
        )
    }

    /**
     * 从云端返回的 data JSON 中解析 UserProfile。
     * 若档案为空（birthYear <= 0）返回 null。
     */
    fun parseProfileFromApi(data: JSONObject): UserProfile? {
        // An absent or non-numeric birthYear gives 0 and therefore null.
        val birthYear = data.optInt("birthYear", 0)
        if (birthYear <= 0) return null
        return UserProfile(
            birthYear = birthYear,
            // 日期缺失或无法解析时回退到 14 天前
            lastPeriodDate = runCatching {
                LocalDate.parse(data.optString("lastPeriodDate", ""))
            }.getOrElse { LocalDate.now().minusDays(14) },
            periodLength = data.optInt("avgPeriodLen", 5),
            cycleLength = data.optInt("avgCycleLen", 28),
        )
    }

    /** 清除所有缓存 */
    fun clear(context: Context) {
        // This removes the role and profile keys together, but leaves the birth year copied into
        // LocalCache.
        prefs(context).edit().clear().apply()
    }
}
