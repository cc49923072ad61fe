package com.bellavia.ring.data

/**
 * 证型 / TCM Pattern.
 * 含主证、兼证、说明与今日调护方向。
 */
data class TcmPattern(
    /** 主证 / Primary pattern */
    val primary: String,
    /** 兼证列表 / Secondary patterns */
    val secondaryList: List<String>,
    /** 说明 / Explanation */
    val explanation: String,
    /** 今日首要调护方向 / Today's priority */
    val todayPriority: String
)
