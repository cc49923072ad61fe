/*
 * Five levels ordered by ordinal from NONE to VERY_HEAVY, each with a display label.
 */
package com.bellavia.ring.data

enum class FlowLevel(val label: String) {
    NONE("无"),
    LIGHT("少"),
    MEDIUM("中"),
    HEAVY("多"),
    VERY_HEAVY("极多")
}
