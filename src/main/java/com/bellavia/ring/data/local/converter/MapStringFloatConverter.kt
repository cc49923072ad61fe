package com.bellavia.ring.data.local.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Room 的 TypeConverter：把 `Map<String, Float>` 在 SQLite TEXT 列与内存态之间互转。
 *
 * 空值或解析结果为 null 时返回空 map。
 */
class MapStringFloatConverter {
  private val gson = Gson()

  @TypeConverter
  fun fromString(value: String?): Map<String, Float> {
    if (value.isNullOrEmpty()) return emptyMap()
    val type = object : TypeToken<Map<String, Float>>() {}.type
    return gson.fromJson(value, type) ?: emptyMap()
  }

  @TypeConverter
  fun toString(map: Map<String, Float>?): String {
    if (map.isNullOrEmpty()) return "{}"
    return gson.toJson(map)
  }
}
