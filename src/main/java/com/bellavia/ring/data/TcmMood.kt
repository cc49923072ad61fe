package com.bellavia.ring.data

/**
 * 情绪 / Mood states, each with a display label and emoji.
 */
enum class TcmMood(val label: String, val emoji: String) {
    /**
     * Declaration order sets each mood's ordinal and values() order.
     */
    CALM("平和", "😌"),
    ANGER("怒", "😠"),
    JOY("喜", "😄"),
    WORRY("思", "🤔"),
    GRIEF("悲", "😢"),
    FEAR("恐", "😨")
}
