package com.bellavia.ring.ui.screens

/**
 * createdAt stays a raw string; nothing here parses or checks it.
 */
private data class ContractRequest(
    val id: String,
    val userId: String,
    val userNickname: String,
    val createdAt: String,
)
