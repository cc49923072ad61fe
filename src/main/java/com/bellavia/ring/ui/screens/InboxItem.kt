package com.bellavia.ring.ui.screens

/**
 * Only summary may be null; lastMessageAt is kept as raw text.
 */
private data class InboxItem(
  val id: String,
  val patientId: String,
  val patientNickname: String,
  val title: String,
  val summary: String?,
  val doctorUnread: Int,
  val status: String,
  val lastMessageAt: String
)
