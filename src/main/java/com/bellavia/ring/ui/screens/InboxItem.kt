/*
 * Immutable row for one consultation; only summary is nullable, and lastMessageAt stays an
 * unparsed String.
 */
package com.bellavia.ring.ui.screens

data class InboxItem(
  val consultationId: String,
  val patientId: String,
  val patientName: String,
  val title: String,
  val summary: String?,
  val doctorUnread: Int,
  val status: String,
  val lastMessageAt: String
)
