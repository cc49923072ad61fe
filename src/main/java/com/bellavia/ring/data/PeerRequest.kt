package com.bellavia.ring.data

/** 待处理的互看请求（展示用，已脱敏） */
data class PeerRequest(
    val id: Int,
    val fromUserId: String,
    val fromMaskedPhone: String,
    val createdAt: String
)
