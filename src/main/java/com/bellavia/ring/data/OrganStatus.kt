/*
 * Bundles a name with a status text and an explanatory note, all plain strings.
 */
package com.bellavia.ring.data

data class OrganStatus(
    val name: String,           // 臟腑名稱
    val status: String,         // 狀態文字
    val note: String,           // 說明
)
