/*
 * Enumerates income categories, each carrying a fixed Chinese display label.
 */
package com.bellavia.ring.data

/**
 * 收入类型常量
 */
enum class IncomeType(val label: String) {
    RING_SALE("指环销售提成"),
    QA_REWARD("问答奖励"),
    CONSULTATION("咨询收入")
}
