/*
 * Bundles a post-sync change-alert check's period with its alert rows.
 */
package com.bellavia.ring.data

/**
 * 同步后「是否触发变化提醒」判定的结果。
 */
data class PostSyncHealthAlertResult(
    /** 本次判定针对的时间周期描述 */
    val periodDescription: String,
    /** 各指标的变化提醒行 */
    val rows: List<ChangeAlertRow>
) {
    /**
     * Recomputed on each read, in row order.
     */
    val messages: List<String> get() = rows.map { it.line }
}
