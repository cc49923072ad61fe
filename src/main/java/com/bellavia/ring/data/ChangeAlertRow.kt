package com.bellavia.ring.data

/**
 * severe defaults to false; this class does not tie it to abnormal.
 */
data class ChangeAlertRow(
    val line: String,
    val abnormal: Boolean,
    val severe: Boolean = false,
) {
    fun isAbnormal(): Boolean = abnormal
    fun isSevereAbnormal(): Boolean = severe
}
