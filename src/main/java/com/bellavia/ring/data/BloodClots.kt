/*
 * Three clot amounts, none to many, each with a Chinese label.
 */
package com.bellavia.ring.data

enum class BloodClots(val label: String) {
    NONE("无"), FEW("少"), MANY("多")
}
