/*
 * Lists the pain kinds, each carrying a one-character display label.
 */
package com.bellavia.ring.data

/** 疼痛類型 */
enum class PainType(val label: String) {
    CRAMP("胀"),
    SHARP("刺"),
    COLD("冷"),
    BURNING("灼"),
}
