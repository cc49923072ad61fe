package com.bellavia.ring.data

/**
 * 医师档案
 */
data class DoctorProfile(
    val name: String,
    val title: String,
    val specialty: String,
    val avatarInitial: String,
)
