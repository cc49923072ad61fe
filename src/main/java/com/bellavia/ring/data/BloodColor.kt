/*
 * Four colour options, each paired with a short Chinese label.
 */
package com.bellavia.ring.data

enum class BloodColor(val label: String) {
    LIGHT("淡"), RED("红"), BRIGHT_RED("鲜红"), DARK_PURPLE("紫暗")
}
