/*
 * Holds a contract ID alongside a user ID, nickname and creation time, all as strings.
 */
package com.bellavia.ring.ui.screens

data class ContractRequest(
    val contractId: String,
    val userId: String,
    val userNickname: String,
    val createdAt: String,
)
