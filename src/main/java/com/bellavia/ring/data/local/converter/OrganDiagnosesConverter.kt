/*
 * Converts a string-to-string map to and from a JSON TEXT column with Gson; null or empty text
 * reads back as an empty map, and a null or empty map is stored as "{}".
 */
package com.bellavia.ring.data.local.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Room 的 TypeConverter：把 `Map<String, String>` 在 SQLite TEXT 列（JSON 字符串）和内存态之间互转。
 * 空值返回空 map。
 */
class OrganDiagnosesConverter {
  private val gson = Gson()

  @TypeConverter
  fun fromString(value: String?): Map<String, String> {
    if (value.isNullOrEmpty()) return emptyMap()
    val type = object : TypeToken<Map<String, String>>() {}.type
    return gson.fromJson(value, type) ?: emptyMap()
  }

  @TypeConverter
  fun toString(map: Map<String, String>?): String {
    if (map.isNullOrEmpty()) return "{}"
    return gson.toJson(map)
  }
}
