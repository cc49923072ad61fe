package com.bellavia.ring.data

import java.time.LocalDate

/** 用户资料 / User profile with cycle data */
data class UserProfile(
    val birthYear: Int = 1995,
    val lastPeriodDate: LocalDate = LocalDate.now().minusDays(14),
    val periodLength: Int = 5,
    val cycleLength: Int = 28
)
