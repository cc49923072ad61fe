/*
 * Groups five integer counts into one immutable value with generated equality and copy.
 */
package com.bellavia.ring.data

data class DoctorStats(
    val activePatients: Int,
    val newThisMonth: Int,
    val pendingAlerts: Int,
    val totalQAThisMonth: Int,
    val monthlyIncome: Int
)
