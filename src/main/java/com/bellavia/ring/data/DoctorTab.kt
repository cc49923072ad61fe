/*
 * Fixed set of four tabs, each carrying the label string shown for it.
 */
package com.bellavia.ring.data

enum class DoctorTab(val label: String) {
    DASHBOARD("统计"),
    PATIENTS("用户"),
    INCOME("收入"),
    CORRECTION("脏腑调整参考")
}
