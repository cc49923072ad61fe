/*
 * Three stress levels, each carrying a short display label.
 */
package com.bellavia.ring.data

enum class StressLevel(val label: String) {
    LOW("低"), MEDIUM("中"), HIGH("高")
}
