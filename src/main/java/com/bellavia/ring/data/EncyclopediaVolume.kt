/*
 * A numbered, named group of entries with an emoji; entries default to an empty list.
 */
package com.bellavia.ring.data

data class EncyclopediaVolume(
    val number: Int,
    val name: String,
    val emoji: String,
    val entries: List<EncyclopediaEntry> = emptyList()
)
