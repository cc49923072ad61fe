package com.bellavia.ring.data

/** 已连接的健康对方（展示用，已脱敏） */
data class PeerConnection(
    val id: Int,
    val userId: String,
    val maskedPhone: String,
    val nickname: String?,
    val createdAt: String
)
