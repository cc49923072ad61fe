/*
 * Wraps one private SharedPreferences file as a string key-value store. init must run first,
 * because while prefs is null every write silently does nothing and every read returns null or an
 * empty map. The JSON helpers serialize with Gson and parse back only as a JSONObject.
 */
package com.bellavia.ring.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import org.json.JSONObject

/**
 * 基于 SharedPreferences 的本地键值缓存
 */
object LocalCache {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("qz_local_cache", Context.MODE_PRIVATE)
    }

    fun put(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    fun get(key: String): String? = prefs?.getString(key, null)

    fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }

    fun putJSON(key: String, value: Any) {
        val json = Gson().toJson(value)
        put(key, json)
    }

    fun getJSON(key: String): Any? {
        val str = get(key) ?: return null
        // Stored JSON that is not an object, such as a list serialized to an array, fails parsing
        // and yields null.
        return try { JSONObject(str) } catch (e: Exception) { null }
    }

    // 只返回字符串类型的条目
    fun getAll(): Map<String, String> {
        return prefs?.all?.filterValues { it is String }?.mapValues { it.value as String } ?: emptyMap()
    }
}
