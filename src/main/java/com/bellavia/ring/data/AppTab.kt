/*
 * Five sections, each holding the Chinese text used as its label.
 */
package com.bellavia.ring.data

enum class AppTab(val label: String) {
    WELLNESS("养生录"),
    MONITORING("健康录"),
    TCM("脏象录"),
    CONSULTATION("知己录"),
    ENCYCLOPEDIA("月华广记")
}
