/*
 * Lists the cycle phases, each pairing a display label with a color stored as a Long.
 */
package com.bellavia.ring.data

enum class CyclePhaseType(val label: String, val color: Long) {
    MENSTRUAL("月经期", 0xFFFFDDD8),
    FOLLICULAR("卵泡期", 0xFFFFF3DC),
    OVULATION("排卵期", 0xFFDDF2E4),
    /**
     * Shares OVULATION's color value, so only the label tells the two apart.
     */
    PREDICTED_OVULATION("预测排卵日", 0xFFDDF2E4),
    LUTEAL("黄体期", 0xFFEEE4F4)
}
