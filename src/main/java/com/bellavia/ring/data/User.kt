package com.bellavia.ring.data

/** 用户 / User */
data class User(
    val name: String,
    val constitution: String,
    val cycleDayLabel: String,
    val streakDays: Int,
    val coins: String,
    val badges: Int,
    val avatarUrl: String
)
